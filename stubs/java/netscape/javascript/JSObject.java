// Stand-in for the web page that hosts the applet: the browser's bridge to the page's
// JavaScript. No browser here runs applets, so the page's window prints each call it gets
// on standard output, e.g. "mapChangeLocationJS(Lake Huron)".
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) {
		String list = "";
		for (int i = 0; i < args.length; i++) {
			list += (i > 0 ? ", " : "") + args[i];
		}
		System.out.println(methodName + "(" + list + ")");
		// Always null here. A browser returns the JavaScript function's result.
		return null;
	}
}
