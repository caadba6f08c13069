/*
 * Tests whether a TextView is null or holds zero-length text.
 */
package cn.priladex.live.utils;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewUtil {

	/**
	 * True when the view holds no text; blanks count as text.
	 */
	public static boolean isNullOrEmpty(TextView textView) {
		return textView == null || TextUtils.isEmpty(textView.getText());
	}
}
