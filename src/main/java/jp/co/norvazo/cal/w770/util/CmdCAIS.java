package jp.co.norvazo.cal.w770.util;

import android.os.Build;

import java.nio.charset.Charset;

/**
 * CAIS(App Information Service)の読み出し値生成クラス
 */
public class CmdCAIS {

	/**
	 * Software Information Characteristic の値を生成する
	 * @return byte[] OSバージョン (UTF-8)
	 */
	public static byte[] sic() {
		return Build.VERSION.RELEASE.getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * Hardware Information Characteristic の値を生成する
	 * @return byte[] 機種名 (UTF-8)
	 */
	public static byte[] hic() {
		return Build.MODEL.getBytes(Charset.forName("UTF-8"));
	}
}
