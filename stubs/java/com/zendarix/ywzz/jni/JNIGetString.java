/*
 * Stand-in for the app's native string library, which is not here. It returns this machine's
 * settings from JVM system properties, each empty unless set; it holds no key and decodes nothing.
 */
package com.zendarix.ywzz.jni;

public class JNIGetString {

	private static String setting(String name) {
		return System.getProperty(name, "");
	}

	/** Key of the app's and the user's settings files. */
	public static String a() { return setting("jni.settingsKey"); }

	/** QQ app id. */
	public static String b() { return setting("jni.qqAppId"); }

	/** WeChat app id. */
	public static String c() { return setting("jni.wechatAppId"); }

	/** Object store (uploads): endpoint, bucket, access key id and secret. */
	public static String d() { return setting("jni.ossEndpoint"); }

	public static String e() { return setting("jni.ossBucket"); }

	public static String f() { return setting("jni.ossAccessKeyId"); }

	public static String g() { return setting("jni.ossAccessKeySecret"); }

	/** TLS client certificate (PKCS12, Base64) and its password; trusted server certificate (BKS, Base64) and its password. */
	public static String h() { return setting("jni.sslClientCert"); }

	public static String i() { return setting("jni.sslClientPassword"); }

	public static String j() { return setting("jni.sslTrustCert"); }

	public static String k() { return setting("jni.sslTrustPassword"); }
}
