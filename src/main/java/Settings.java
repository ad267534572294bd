/*
 * Holds shared constants: the listening port, the timestamp format used in stored file names, and
 * the storage directory.
 */
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Settings {
	public final static int PORT = 2501;
	public final static DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
	public final static String STORAGE_PATH = "storage";
}
