package cloud.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import common.image.ImageUrls;
import sdk.setup.SdkSetup;

/**
 * Uploads files to the object store that SdkSetup names (endpoint, bucket, access key).
 */
public class OssTools {

	/**
	 * Called on an upload thread with the local path of the file.
	 */
	public interface OnUpListener {
		void onSuccess(String localPath);

		void onError(String localPath);
	}

	private static OSSClient oss;

	private static OSSClient getOss() {
		if (oss == null) {
			oss = new OSSClient(SdkSetup.context, SdkSetup.ossEndpoint, new OSSPlainTextAKSKCredentialProvider(SdkSetup.ossAccessKeyId, SdkSetup.ossAccessKeySecret));
		}
		return oss;
	}

	public static OSSAsyncTask<PutObjectResult> upload(final String localPath, String objectKey, final OnUpListener listener) {
		return getOss().asyncPutObject(new PutObjectRequest(SdkSetup.ossBucket, objectKey, localPath), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				listener.onSuccess(localPath);
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
				listener.onError(localPath);
			}
		});
	}

	/**
	 * The object key of an uploaded file.
	 */
	public static String getObjectKey(String fileName) {
		return "upload/" + fileName;
	}

	/**
	 * A scaled copy of an image given by URL or by object key.
	 */
	public static String getImageUrl(String keyOrUrl, int width, int quality) {
		if (keyOrUrl != null && keyOrUrl.length() > 0 && !keyOrUrl.startsWith("http")) {
			keyOrUrl = getOss().presignPublicObjectURL(SdkSetup.ossBucket, keyOrUrl);
		}
		return ImageUrls.resize(keyOrUrl, width, quality);
	}
}
