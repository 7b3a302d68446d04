package common.image;

/**
 * URLs of the server's scaled copies of an image.
 */
public class ImageUrls {

	/**
	 * The web image scaled to width px at quality (1-100), by the object store's image-processing
	 * parameter; the same URL gives the same result, so it can key a cache. Empty, null and local
	 * paths come back unchanged.
	 */
	public static String resize(String url, int width, int quality) {
		if (url == null || !url.startsWith("http")) return url;
		return url + (url.contains("?") ? "&" : "?") + "x-oss-process=image/resize,w_" + width + "/quality,q_" + quality;
	}
}
