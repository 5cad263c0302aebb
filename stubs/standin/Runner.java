// Stand-in for the transaction platform's start (the platform is not available here): creates a
// component, hands it its arguments and a new message, calls execute and prints what it gives.
package standin;

import com.brinofen.engine.invoke.load.HiDelegate;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Runner [--formats FILE] [--etf NAME=VALUE]... COMPONENT [NAME=VALUE]...
 * --formats declares the batch formats of FILE; --etf sets an ETF body value before the call, as
 * an earlier step of a flow would. COMPONENT is a class name, by default in the components' package.
 */
public class Runner {

	public static void main(String[] argv) throws Exception {
		HiMessageContext ctx = new HiMessageContext(new HiMessage());
		HiATLParam args = new HiATLParam();
		String component = null;
		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equals("--formats")) {
				ctx.setProperty("CONFIGDECLARE", "BatFormat", new HiDelegate(new File(argv[++i])));
			} else if (argv[i].equals("--etf")) {
				put(ctx.getCurrentMsg().getETFBody(), argv[++i]);
			} else if (component == null) {
				component = argv[i];
			} else {
				put(args, argv[i]);
			}
		}
		if (component == null) {
			System.err.println("usage: Runner [--formats FILE] [--etf NAME=VALUE]... COMPONENT [NAME=VALUE]...");
			System.exit(2);
		}
		Class<?> type = Class.forName(component.indexOf('.') < 0 ? "com.brinofen.spdb.component." + component : component);
		Object target = type.newInstance();
		try {
			System.out.println("return=" + type.getMethod("execute", HiATLParam.class, HiMessageContext.class)
					.invoke(target, args, ctx));
		} catch (InvocationTargetException e) {
			System.out.println("exception=" + e.getCause());
		}
		for (Map.Entry<String, String> value : ctx.getCurrentMsg().getETFBody().entrySet()) {
			System.out.println(value.getKey() + "=" + value.getValue());
		}
	}

	private static void put(Map<String, String> map, String nameValue) {
		int equals = nameValue.indexOf('=');
		map.put(nameValue.substring(0, equals), nameValue.substring(equals + 1));
	}
}
