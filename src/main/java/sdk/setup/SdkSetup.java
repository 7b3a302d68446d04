package sdk.setup;

import android.content.Context;

/**
 * Keeps the settings of the object store that uploads go to (see cloud.oss.OssTools).
 */
public class SdkSetup {
	public static Context context;
	public static String ossEndpoint;
	public static String ossBucket;
	public static String ossAccessKeyId;
	public static String ossAccessKeySecret;

	public static void init(Context context, String endpoint, String bucket, String accessKeyId, String accessKeySecret) {
		SdkSetup.context = context.getApplicationContext();
		ossEndpoint = endpoint;
		ossBucket = bucket;
		ossAccessKeyId = accessKeyId;
		ossAccessKeySecret = accessKeySecret;
	}
}
