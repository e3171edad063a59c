/*
 * Callbacks for a fold animation: start, end, and progress with a value and a percent.
 */
package com.obvador.xiaomi.tools;

public interface OnFoldListener {
	/*
	 * 开始折叠动画
	 * */
	public void onStartFold(float fValue);
	
	
	/*
	 * 结束折叠动画
	 * */
	public void onEndFold(float fValue);

	
	public void onFoldingState(float fValue, float fPercent);
	
}
