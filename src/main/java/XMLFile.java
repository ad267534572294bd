import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One stored document: its name and every stored version, oldest first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLFile {
	private String name;
	@XmlElement(name = "version")
	private List<Version> versions = new ArrayList<Version>();
	
	public XMLFile() {}
	
	/**
	 * Reads name, date and checksum from a stored name, <name>-<date>-<checksum>.xml.
	 */
	public XMLFile(File file) throws ParseException {
		String[] parts = file.getName().split("-(?=[^-]*(-[^-]*)?$)");
		name = parts[0];
		Settings.format.parse(parts[1]);
		addDate(parts[1], parts[2].substring(0, parts[2].length() - 4), file);
	}
	
	public void addDate(String date, String checksum, File file) {
		Version version = new Version();
		version.date = date;
		version.checksum = checksum;
		version.file = file;
		versions.add(version);
		versions.sort((a, b) -> a.date.compareTo(b.date));
	}
	
	/**
	 * The stored file of the version with this date, or of the newest when date is null.
	 */
	public File getFile(String date) {
		for (int i = versions.size() - 1; i >= 0; i--) {
			if (date == null || versions.get(i).date.equals(date)) {
				return versions.get(i).file;
			}
		}
		return null;
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Version {
		String date;
		String checksum;
		@XmlTransient
		File file;
	}
}
