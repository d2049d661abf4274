import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Scintilla;
import org.eclipse.swt.widgets.Shell;

import com.rallemex.scintilla.BraceMatcher;
import com.rallemex.scintilla.ScLanguage;
import com.rallemex.scintilla.ScStyleManager;

/**
 * Opens a file in the editor with the language its extension names, matches the first brace,
 * prints what the control reports and writes the text back in the file's encoding.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: Example <file> <out>");
			System.exit(2);
		}
		Display display = new Display();
		Shell shell = new Shell(display);
		Scintilla sc = new Scintilla(shell, SWT.NONE);

		ScStyleManager manager = ScStyleManager.getDefault();
		InputStream config = new FileInputStream("example/styles.xml");
		manager.load(config);
		config.close();

		String ext = args[0].substring(args[0].lastIndexOf('.') + 1);
		ScLanguage lang = manager.findLanguage(ext);
		if (lang == null) {
			System.out.println("no language for ." + ext + ", going on without one");
		}
		manager.setLanguage(sc, lang, null);

		InputStream in = new FileInputStream(args[0]);
		sc.load(in, 0, null);
		in.close();

		// the caret after the first '('
		int length = sc.invoke(2006 /* SCI_GETLENGTH */, 0, 0);
		byte[] text = new byte[length];
		sc.getBuffer(0, length, text, length);
		int brace = new String(text, "ISO-8859-1").indexOf('(');
		BraceMatcher matcher = new BraceMatcher(sc);
		matcher.setLanguage(lang);
		if (brace >= 0) {
			sc.setSelection(brace + 1, brace + 1);
			matcher.matchBrace();
		}

		System.out.println("lines: " + sc.getLineCount());
		System.out.println("EOL mode: " + sc.invoke(2030 /* SCI_GETEOLMODE */, 0, 0));
		System.out.println("code page: " + sc.invoke(2137 /* SCI_GETCODEPAGE */, 0, 0));
		System.out.println("lexer: " + sc.invoke(4002 /* SCI_GETLEXER */, 0, 0));
		System.out.println("first '(' at " + brace + " matches "
				+ (brace >= 0 ? sc.invoke(2353 /* SCI_BRACEMATCH */, brace, 0) : -1));

		InputStream contents = sc.getContents();
		OutputStream out = new FileOutputStream(args[1]);
		byte[] buf = new byte[8192];
		for (int n; (n = contents.read(buf, 0, buf.length)) != -1;) {
			out.write(buf, 0, n);
		}
		out.close();
		System.out.println("wrote " + args[1]);
	}
}
