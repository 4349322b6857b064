// Stand-in for the platform's logger (kd.bos.logging.Log): writes to stderr, "{}" placeholders filled in order.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(String msg, Throwable e) {
        write("ERROR", msg, new Object[]{e});
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), new Object[]{e});
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(level).append("] ").append(name).append(" - ");
        Throwable thrown = null;
        int next = 0;
        String text = String.valueOf(msg);
        int from = 0;
        while (args != null) {
            int at = text.indexOf("{}", from);
            if (at < 0 || next >= args.length) {
                break;
            }
            sb.append(text, from, at).append(args[next++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        if (args != null && args.length > next && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        if (thrown != null) {
            StringWriter sw = new StringWriter();
            thrown.printStackTrace(new PrintWriter(sw));
            sb.append(System.lineSeparator()).append(sw);
        }
        System.err.println(sb);
    }
}
