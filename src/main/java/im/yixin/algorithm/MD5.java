/*
 * Static helpers that compute the MD5 digest of a byte array, either as 16 raw bytes or as a
 * 32-character lowercase hex string; both return null after printing the stack trace if computing
 * fails.
 */
package im.yixin.algorithm;

import java.security.MessageDigest;

/**
 * MD5算法支持
 * 
 */
public final class MD5 {
	/**
	 * Private constructor: the class only offers static methods.
	 */
	private MD5() {
	}

	/**
	 * 压缩计算结果的ASCII码表，index设为byte的值，内容设为对应的ASCII
	 */
	public final static char[] hexDigitalArray = new char[] { '0', '1', '2',
			'3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 返回MD5算法的摘要. 如果发生错误，返回null
	 * 
	 * @param dataByteArray
	 *            要计算摘要的数据
	 * @return 一个长度固定为32的字符串，表示原始数据的摘要。
	 */
	public static String getMessageDigest(byte[] dataByteArray) {
		String result = null;

		// A null array throws inside update and is caught here, so the caller gets null instead of
		// an exception.
		try {
			// 获取MD5 MessageDigest
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			// 计算摘要
			messageDigest.update(dataByteArray);

			// 获取摘要字节数组
			byte[] resultByteArray = messageDigest.digest();

			// 转换摘要字节数组到字符数组            
			int resultCharArrayLength = resultByteArray.length * 2;
			// Two hex characters per byte, so the 16-byte MD5 digest becomes 32 characters.
			char[] resultCharArray = new char[resultCharArrayLength];

			int index = 0;
			for (byte b : resultByteArray) {
				// >>> binds tighter than &, and the mask drops the sign bits that the byte gets
				// when widened to int; byte 0xAB (-85) gives 10 here and 11 on the next line, so
				// "ab".
				resultCharArray[index++] = hexDigitalArray[b >>> 4 & 0xf];
				resultCharArray[index++] = hexDigitalArray[b & 0xf];
			}

			result = new String(resultCharArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 返回MD5算法的原始摘要（16字节）. 如果发生错误，返回null
	 * 
	 * @param dataByteArray
	 *            要计算摘要的数据
	 * @return 长度固定为16的字节数组
	 */
	public static byte[] getRawDigest(final byte[] dataByteArray) {
		byte[] resultByteArray = null;

		try {
			// 获取MD5 MessageDigest
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			// 计算摘要
			messageDigest.update(dataByteArray);

			// 获取摘要字节数组
			resultByteArray = messageDigest.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultByteArray;
	}
}
