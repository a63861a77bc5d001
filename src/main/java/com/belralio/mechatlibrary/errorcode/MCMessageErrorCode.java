package com.belralio.mechatlibrary.errorcode;

/**
 * 消息发送返回的错误码
 * 
 * <ul>
 * 传送消息过程中,如果发送失败,可能会返回以下错误代码
 * <li>{@link #NO_SERVICE_ONLINE \"no service online\"};</li>
 * <li>{@link #IMAGE_FILE_IS_NULL \"image file is null\"};</li>
 * <li>{@link #VOICE_PATH_IS_NOT_AVAILABLE \"voice file path is not available\"};</li>
 * <li>{@link #TIME_OUT \"timed out\"};</li>
 * <li>{@link #UNKNOW "unknow"};</li>
 * </ul>
 * */
public class MCMessageErrorCode {
	/**
	 * 表示当前没有客服在线
	 * 
	 */
	public static final String NO_SERVICE_ONLINE = "no service online";
	/**
	 * 表示传递的图片为空
	 * 
	 */
	public static final String IMAGE_FILE_IS_NULL = "image file is null";
	/**
	 * 表示传递的录音地址不合法
	 * 
	 */
	public static final String VOICE_PATH_IS_NOT_AVAILABLE = "voice file path is not available";
	/**
	 * 表示消息超时
	 * 
	 */
	public static final String TIME_OUT = "timed out";
	/**
	 * 表示消息发送出错,原因未知
	 * 
	 */
	public static final String UNKNOW = "unknow";
}
