/**
 * 浏览器地址加载器，封装平台打开地址的逻辑。
 */
class UrlLauncher implements Runnable {
	/**
	 * 引用的主游戏视图。
	 */
	private final GameView	canvas;

	/**
	 * @param canvas 游戏主视图
	 */
	UrlLauncher(GameView canvas) {
		this.canvas = canvas;
	}

	/**
	 * 请求平台打开指定的 URL。
	 */
	public void run() {
		try {
			// The address is read from the view only when the thread runs, and any error from the
			// platform request is printed, not thrown.
			CatMID.instance.platformRequest(canvas.url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
