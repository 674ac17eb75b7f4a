import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadAll {
	class FilePair {
		String contenthash;
		String filename;
		String folder;
		FilePair(String fcode, String fname){
			contenthash = fcode;
			filename = fname;
			// Throws if the hash has fewer than two characters. parseFileXML's catch then ends the
			// loop and returns the pairs found so far.
			folder = contenthash.substring(0, 2);
		}
	}
	//parse the files.xml file and returns list of filePair. Only select the files with name = filename. Filename can be null to select all.
	public ArrayList<FilePair> parseFileXML(String fxml, String filename) {
		ArrayList<FilePair> res = new ArrayList<FilePair>();
	    try {
	    	File xmlFile = new File(fxml);
	    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    	// do not resolve external entities from the backup's xml
	    	dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbFactory.setExpandEntityReferences(false);
	    	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    	Document doc = dBuilder.parse(xmlFile);
	    	doc.getDocumentElement().normalize();
	    	// get list of "file" node
	    	NodeList nList = doc.getElementsByTagName("file");
	    	// loop through the nodes
	    	for (int i = 0; i < nList.getLength(); i++) {

	    		Node nNode = nList.item(i);

	    		if (nNode.getNodeType() == Node.ELEMENT_NODE) {

	    			Element nElem = (Element) nNode;
	    			// item(0) is null when the tag is missing, and the resulting exception stops
	    			// the whole parse with a partial list.
	    			String fcode = nElem.getElementsByTagName("contenthash").item(0).getTextContent();
	    			String fname = nElem.getElementsByTagName("filename").item(0).getTextContent();
	    			// Records whose filename is "." are never copied. A null filter keeps every
	    			// other record.
	    			if (!fname.equals(".") && (filename==null||filename.equals(fname))) {
	    				res.add(new FilePair(fcode, fname));
	    			}
	    		}
	    	}
	    }catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return res;
	}
	//copy all files in the aList to pbase using their filename given in the pair
	public void renameFile(ArrayList<FilePair> aList, String pbase) {
		String sep = File.separator;
		File base = new File(pbase);
		for (FilePair fp:aList) {
			// The first two characters of the hash name the subfolder, e.g. hash "ab12…" is read
			// from files/ab/ab12….
			File srcFile = new File(pbase+sep+"files"+sep+fp.folder+sep+fp.contenthash);
			File destFile = new File(pbase+sep+fp.filename);
			int i = 1;
			// Picks the first free name in turn: "(Copy1)_x", then "(Copy2)_x", and so on.
			while (destFile.exists()) {
				//if destFile already existed, rename the new one.
				destFile = new File(pbase+sep+"(Copy"+i+")_"+fp.filename);
				i++;
			}
			try {
				// Canonical paths resolve any ".." taken from the xml filename or hash before the
				// check.
				if (!isInside(base, srcFile) || !isInside(base, destFile)) {
					System.err.println("Skip "+fp.filename+": not inside "+pbase);
					continue;
				}
				// Without copy options this fails if destFile exists. The loop above picked a name
				// that did not exist when checked.
				Files.copy(srcFile.toPath(), destFile.toPath());
				System.out.println("Copy "+srcFile+" to "+destFile);
			}
			catch (Exception e) {
				System.err.println("Cannot copy "+srcFile+" to "+destFile);
				e.printStackTrace();
			}
		}
	}
	//check that file lies within the base folder
	private boolean isInside(File base, File file) throws IOException {
		// Appending the separator keeps a sibling such as "/x/base2" from passing for base
		// "/x/base". The base folder itself never counts as inside.
		return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
	}
	//extract the filename.mbz in fname into a folder named filename
	public ArrayList<String> extractFile(String fname){
		ArrayList<String> aList = new ArrayList<String>();
		try
		{
			File fSourceZip = new File(fname);
			// Assumes a four-character extension, e.g. "/tmp/b.mbz" becomes the folder "/tmp/b".
			String zipPath = fname.substring(0, fname.length()-4);
			File temp = new File(zipPath);
			temp.mkdir();
			System.out.println(zipPath + " created");
			ZipFile zipFile = new ZipFile(fSourceZip);

			Enumeration<? extends ZipEntry> e = zipFile.entries();

			while (e.hasMoreElements())
			{
				ZipEntry entry = e.nextElement();
				File destinationFilePath = new File(zipPath, entry.getName());
				//skip entries that would be written outside the target folder
				if (!destinationFilePath.getCanonicalPath().startsWith(temp.getCanonicalPath() + File.separator))
				{
					continue;
				}
				// The entry's path inside the archive is recorded, and cleanUp later deletes pbase
				// plus that path, so it deletes exactly what was extracted.
				aList.add(entry.getName());
				System.out.println("extract: "+destinationFilePath.getName());
				//create directories if required.
				destinationFilePath.getParentFile().mkdirs();

				//if the entry is directory, leave it. Otherwise extract it.
				if (entry.isDirectory())
				{
					continue;
				}
				else
				{

					//Get the InputStream for current entry of the zip file using
					//getInputStream method.
					byte[] buffer = new byte[1024];
					int b;
					//the streams are closed, even when reading or writing fails
					try (BufferedInputStream bis = new BufferedInputStream(zipFile
							.getInputStream(entry));
						FileOutputStream fos =  new FileOutputStream(
							destinationFilePath);
						BufferedOutputStream bos = new BufferedOutputStream(fos,
							1024))
					{
						//read the current entry from zip file and extract it to disk
						while ((b = bis.read(buffer, 0, buffer.length)) != -1)
						{
							bos.write(buffer, 0, b);
						}
					}
				}
			}
			//close the zip file
			zipFile.close();

		}
		catch (IOException ioe)
		{
			System.out.println("IOError :" + ioe);
		}
		return aList;
	}
	//Delete the file or folder. All recursively.
	private void deleteFileFolder(File file) throws IOException {

		if(!file.exists()){
			System.out.println(file + " doesn't exist");
		}
		if(file.isDirectory()){
			//list all the directory contents
			String files[] = file.list();
			if (files.length != 0) {
				for (String temp : files) {
					//construct the file structure
					File fileDelete = new File(file, temp);
					//recursive delete
					deleteFileFolder(fileDelete);
				}
				//check the directory again, once its contents are gone
				if (file.list().length == 0)
					deleteFileFolder(file);
			} else {
				//if directory is empty, delete it
				System.out.println("Delete folder "+file);
				file.delete();
			}
		}else{
			//if file, then delete it
			System.out.println("Delete file "+file);
			file.delete();
		}
	}
	//delete files or directory stored in delList
	public void cleanUp(String pbase, ArrayList<String> delList){
		for(String fname:delList){
			try{
				deleteFileFolder(new File(pbase+File.separator+fname));
			}catch (Exception e) {
				System.err.println("Failed to delete "+fname);
				e.printStackTrace();
			}
		}
	}
	public static void main(String argv[]) {
		String zipName="";
		if (argv.length!=1) {
			boolean exists = false;
			Scanner reader = new Scanner(System.in);
			while (!exists) {
				System.out.println("Enter the full path location to the Moodle's backup (.mbz) file, e.g. C:/Users/Moodle/Backup/backup-moodle2-course-592-nu.mbz");
				// Reads the whole line, so a path may contain spaces.
				zipName = reader.nextLine();
				File fpath = new File(zipName);
				exists = fpath.exists();
				if (!exists) 
					System.out.println(fpath+" does not exists!");
			}
			reader.close();
		}
	    else
	    {
	    	// A command-line path is used without checking that it exists.
	    	zipName = argv[0];
		}
		if (zipName!=null && zipName.length()>0) {
			DownloadAll dAll = new DownloadAll();
			ArrayList<String> delList = dAll.extractFile(zipName);
			// Dropping the last four characters strips the ".mbz" suffix, so "C:/b/course.mbz"
			// gives "C:/b/course". This must match the folder that extractFile creates.
			String pbase = zipName.substring(0, zipName.length()-4);
			ArrayList<FilePair> dPair = dAll.parseFileXML(pbase+"/files.xml", null);
			dAll.renameFile(dPair, pbase);
			// Runs after the copies, so the extracted sources exist while they are copied. The
			// copies themselves are not in delList.
			dAll.cleanUp(pbase, delList);
		}
	}
}
