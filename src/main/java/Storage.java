/*
 * Keeps an in-memory index of the XML files in the storage directory, keyed by base name, and
 * marshals it through JAXB as a files element listing each XMLFile. update rebuilds the index from
 * the directory listing, grouping every stored version under its base name; uploadFile writes a
 * new version named from its name, upload time and SHA-256 checksum, then calls update so getFile
 * sees it.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="files")
@XmlAccessorType(XmlAccessType.FIELD)
public class Storage {
	@XmlTransient
	private final File storageDirectory = new File(Settings.STORAGE_PATH);
	
	public Storage(){
		if(!storageDirectory.exists()) {
			storageDirectory.mkdir();
		}
	}
	
    @XmlTransient
	public HashMap<String,XMLFile> files = new HashMap<String,XMLFile>();
	
	@XmlElement(name =  "xmlfield")
	public Collection<XMLFile> getFiles(){
		return files.values();
	}
	
	public void update() {
		files.clear();
		
		File[] storedFiles = storageDirectory.listFiles();
		
		for (int i = 0; i < storedFiles.length; i++) {
		    if(storedFiles[i].isFile()){
		    	// stored names have the form <name>-<date>-<checksum>.xml
		    	String[] parts =  storedFiles[i].getName().split("-(?=[^-]*(-[^-]*)?$)");
		    	String filename = parts[0];
		    	String date = parts[1];
		    	// Drops the four-character .xml extension.
		    	String checksum = parts[2].substring(0,parts[2].length()-4); 
		    	
		    	if(files.containsKey(filename)){
		    		XMLFile file = files.get(filename);
		    		file.addDate(date, checksum,storedFiles[i]);
		    	} else {
		    		// A file whose XMLFile cannot be built is left out of the index.
		    		try {
						files.put(filename, new XMLFile(storedFiles[i]));
					} catch (Exception e) {}
		    	}
		    
		    }
		}

		
	}
	
	private final static char[] hexArray = "0123456789abcdef".toCharArray();
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking undoes sign extension, so byte -1 becomes 255 and prints as ff.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public void uploadFile(String name, BufferedReader br) throws IOException
	{
		// the name must not leave the storage directory
		if (name != null && (name.contains("/") || name.contains("\\"))) {
			return;
		}
		
		String datestamp = Settings.format.format(Calendar.getInstance().getTime());
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String line; 
			while( (line = br.readLine()) != null ) {
				// readLine strips line terminators, so stored content and its checksum use \n
				// endings, with a trailing \n after the last line.
				line += "\n";
				out.write(line.getBytes());
			}
			
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte [] hash = digest.digest(out.toByteArray());
			String checksum = bytesToHex(hash);
		
			try (FileOutputStream fos = new FileOutputStream(storageDirectory+"/"+name+"-"+datestamp+"-"+checksum+".xml")) {
				fos.write(out.toByteArray());
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		// Rebuilds the index so the new version is visible to getFile.
		update();
	}
	
	public XMLFile getFile(String filename)
	{
		if(files.containsKey(filename)) { return files.get(filename); }
		return null;
	}
}
