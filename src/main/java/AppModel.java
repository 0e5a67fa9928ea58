import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.ObservableList;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Contains all values needed by the app, and are persisted between runs of the app.
 */
public class AppModel extends Model implements Externalizable {
	/**
	 * Compile-time constants, so while false the debug prints below are compiled out.
	 */
	private static final boolean DEBUG_SET = false;
	private static final boolean DEBUG_GET = false;
	
	/**
	 * Stored in every saved file. If it changes, older files fail to load and load() falls back to
	 * defaults.
	 */
	static final long serialVersionUID = 42L; // trusted serialVersionUID of our class
	
	//================================================================================
	// PropertyNames
	//================================================================================
	
	private static final String[] MATCHPATHCODES = { "(none)", "\\file", "\\dir\\file", "\\dir\\dir\\file", "\\dir\\dir\\dir\\file" };
	/**
	 * Each name must match its getter and setter pair, because the binding library looks the
	 * property up by this string.
	 */
	public static final String PROPERTYNAME_DIRECTORYTOCOMPARE = "directoryToCompare";
	public static final String PROPERTYNAME_DIRECTORYTODELETEFROM = "directoryToDeleteFrom";
	public static final String PROPERTYNAME_FILTERPATTERN = "filterPattern";
	public static final String PROPERTYNAME_WILDCARDCODE = "wildCardCode";
	public static final String PROPERTYNAME_MATCHPATHCODE = "matchPathCode";
	public static final String PROPERTYNAME_MATCHPATHINDEX = "matchPathIndex";
	public static final String PROPERTYNAME_DELETEEMPTYDIRECTORIES = "deleteEmptyDirectories";
	public static final String PROPERTYNAME_MATCHZEROLENGTHFILES = "matchZeroLengthFiles";
	public static final String PROPERTYNAME_LOGFILE = "logFile";
	/**
	 * Status is not written by writeExternal(), so it resets to its default on every run.
	 */
	public static final String PROPERTYNAME_STATUS = "status";

	/** The wild card string mode code. */
	public static final String WILDCARD = "wild card";
	/** The regular expression string mode code. */
	public static final String REGEX = "regex";
	/**
	 * The order matters: the constructor takes entry 0 as the default code.
	 */
	private static final String[] WILDCARDCODES = { WILDCARD, REGEX };

	//================================================================================
	// Versioning (in case the class changes and needs to load an older version)
	//================================================================================
	
	// Version number.
	private static final int VERSION = 2;
	
	// Version of the most recently loaded object.
	private int version = VERSION;
	
	//================================================================================
	// Members
	//================================================================================
	
	private static AppModel appModel;
	
	// everything from here down will have get and set methods generated
	
	private String directoryToCompare = "C:\\_srcjava";
	private String directoryToDeleteFrom = "C:\\_srcjava";
	/**
	 * Every String field must stay non-null, because writeExternal() uses writeUTF(), which throws
	 * on null.
	 */
	private String filterPattern = "";
	private ObservableList wildCardListModel;
	private String wildCardCode;
	private ObservableList matchPathListModel;
	private String matchPathCode;
	private int matchPathIndex;
	private boolean deleteEmptyDirectories;
	private boolean matchZeroLengthFiles;
	private String logFile = "";
	private String status = "Status:";
	// everything from here up will have get and set methods generated
	
	/*
	to add a new setting, do the following:
	1. add a member variable
	2. generate the getter and setter methods
	3. setup like so in the serializer:
	3.1. writeExternal()
		output.writeBoolean(newSetting);
	3.2. readExternal()
		newSetting = input.readBoolean();
	 */
	
	private Rectangle bounds = null;
	
	//================================================================================
	// getInstance(): returns the shared instance, loading it on first use
	//================================================================================
	
	public static AppModel getInstance() {
		// load() never returns null, so after the first call this returns the same shared
		// instance.
		if (appModel == null) {
			load();
		}
		return appModel;
	}
	
	//================================================================================
	// AppModel():  constructor to initialize member variables
	//================================================================================
	
	public AppModel() {
		// initialize member variables
		matchPathListModel = createListModel(MATCHPATHCODES);
		// Externalizable needs this public no-arg constructor. readObject() calls it first, then
		// readExternal() overwrites these defaults. Entry 0, "(none)", is the default, and
		// matchPathIndex must be its position in MATCHPATHCODES.
		matchPathCode = (String)matchPathListModel.get(0);
		matchPathIndex = 0;
		
		wildCardListModel = createListModel(WILDCARDCODES);
		wildCardCode = (String)wildCardListModel.get(0);
	}
	
	//================================================================================
	// safeFirePropertyChange(): a thread safe way to do a property change
	//================================================================================
	
	private void safeFirePropertyChange(final String property, final Object oldValue, final Object newValue) {
		// Only setStatus() goes through here, so it can be called from a worker thread. Off the
		// event thread, the event is queued with the values captured now, but the field is already
		// updated.
		if (SwingUtilities.isEventDispatchThread()) {
			firePropertyChange(property, oldValue, newValue);
		} else {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					firePropertyChange(property, oldValue, newValue);
				}
			});
		}
	}
	
	//================================================================================
	// createListModel(): creates a list model from an array
	//================================================================================
	
	private static ArrayListModel createListModel(String[] codes) {
		ArrayListModel model = new ArrayListModel();
		for (String code: codes) {
			model.add(code);
		}
		return model;
	}
	
	//================================================================================
	// AppModel.DirectoryToCompare: get and set
	//================================================================================
	
	/**
	 * Gets DirectoryToCompare.
	 * @return Returns the directoryToCompare.
	 */
	public String getDirectoryToCompare() {
		if (DEBUG_GET) System.out.println("[AppModel] getDirectoryToCompare(): " + directoryToCompare);
		return directoryToCompare;
	}
	
	/**
	 * Sets DirectoryToCompare.
	 * @param directoryToCompare The directoryToCompare to set.
	 */
	public void setDirectoryToCompare(String directoryToCompare) {
		if (DEBUG_SET) System.out.println("[AppModel] setDirectoryToCompare(): " + directoryToCompare);
		// The old value is read before the assignment so listeners receive both the previous and
		// the new value.
		String oldDirectoryToCompare = getDirectoryToCompare();
		this.directoryToCompare = directoryToCompare;
		firePropertyChange(PROPERTYNAME_DIRECTORYTOCOMPARE, oldDirectoryToCompare, directoryToCompare);
	}
	
	//================================================================================
	// AppModel.DirectoryToDeleteFrom: get and set
	//================================================================================
	
	/**
	 * Gets DirectoryToDeleteFrom.
	 * @return Returns the directoryToDeleteFrom.
	 */
	public String getDirectoryToDeleteFrom() {
		if (DEBUG_GET) System.out.println("[AppModel] getDirectoryToDeleteFrom(): " + directoryToDeleteFrom);
		return directoryToDeleteFrom;
	}
	
	/**
	 * Sets DirectoryToDeleteFrom.
	 * @param directoryToDeleteFrom The directoryToDeleteFrom to set.
	 */
	public void setDirectoryToDeleteFrom(String directoryToDeleteFrom) {
		if (DEBUG_SET) System.out.println("[AppModel] setDirectoryToDeleteFrom(): " + directoryToDeleteFrom);
		String oldDirectoryToDeleteFrom = getDirectoryToDeleteFrom();
		this.directoryToDeleteFrom = directoryToDeleteFrom;
		firePropertyChange(PROPERTYNAME_DIRECTORYTODELETEFROM, oldDirectoryToDeleteFrom, directoryToDeleteFrom);
	}
	
	//================================================================================
	// AppModel.FilterPattern: get and set
	//================================================================================
	
	/**
	 * Gets FilterPattern.
	 * @return Returns the filterPattern.
	 */
	public String getFilterPattern() {
		if (DEBUG_GET) System.out.println("[AppModel] getFilterPattern(): " + filterPattern);
		return filterPattern;
	}
	
	/**
	 * Sets FilterPattern.
	 * @param filterPattern The filterPattern to set.
	 */
	public void setFilterPattern(String filterPattern) {
		if (DEBUG_SET) System.out.println("[AppModel] setFilterPattern(): " + filterPattern);
		String oldFilterPattern = getFilterPattern();
		this.filterPattern = filterPattern;
		firePropertyChange(PROPERTYNAME_FILTERPATTERN, oldFilterPattern, filterPattern);
	}
	
	//================================================================================
	// AppModel.WildCardListModel: get and set
	//================================================================================
	
	/**
	 * Gets WildCardListModel.
	 * @return Returns the wildCardListModel.
	 */
	public ListModel getWildCardListModel() {
		if (DEBUG_GET) System.out.println("[AppModel] getWildCardListModel()");
		return wildCardListModel;
	}
	
	/**
	 * Sets WildCardListModel.
	 * @param wildCardListModel The wildCardListModel to set.
	 */
	public void setWildCardListModel(ObservableList wildCardListModel) {
		if (DEBUG_SET) System.out.println("[AppModel] setWildCardListModel()");
		// No change event is fired, so a SelectionInList built earlier keeps the previous list.
		this.wildCardListModel = wildCardListModel;
	}
	
	//================================================================================
	// AppModel.WildCardCode: get and set
	//================================================================================
	
	/**
	 * Gets WildCardCode.
	 * @return Returns the wildCardCode.
	 */
	public String getWildCardCode() {
		if (DEBUG_GET) System.out.println("[AppModel] getWildCardCode(): " + wildCardCode);
		return wildCardCode;
	}
	
	/**
	 * Sets WildCardCode.
	 * @param wildCardCode The wildCardCode to set.
	 */
	public void setWildCardCode(String wildCardCode) {
		if (DEBUG_SET) System.out.println("[AppModel] setWildCardCode(): " + wildCardCode);
		String oldWildCardCode = getWildCardCode();
		this.wildCardCode = wildCardCode;
		firePropertyChange(PROPERTYNAME_WILDCARDCODE, oldWildCardCode, wildCardCode);
	}
	
	//================================================================================
	// AppModel.MatchPathListModel: get and set
	//================================================================================
	
	/**
	 * Gets MatchPathListModel.
	 * @return Returns the matchPathListModel.
	 */
	public ListModel getMatchPathListModel() {
		if (DEBUG_GET) System.out.println("[AppModel] getMatchPathListModel()");
		return matchPathListModel;
	}
	
	/**
	 * Sets MatchPathListModel.
	 * @param matchPathListModel The matchPathListModel to set.
	 */
	public void setMatchPathListModel(ObservableList matchPathListModel) {
		if (DEBUG_SET) System.out.println("[AppModel] setMatchPathListModel()");
		this.matchPathListModel = matchPathListModel;
	}
	
	//================================================================================
	// AppModel.MatchPathCode: get and set
	//================================================================================
	
	/**
	 * Gets MatchPathCode.
	 * @return Returns the matchPathCode.
	 */
	public String getMatchPathCode() {
		if (DEBUG_GET) System.out.println("[AppModel] getMatchPathCode(): " + matchPathCode);
		return matchPathCode;
	}
	
	/**
	 * Sets MatchPathCode.
	 * updates: matchPathIndex
	 * @param matchPathCode The matchPathCode to set.
	 */
	public void setMatchPathCode(String matchPathCode) {
		if (DEBUG_SET) System.out.println("[AppModel] setMatchPathCode(): " + matchPathCode);
		String oldMatchPathCode = getMatchPathCode();
		this.matchPathCode = matchPathCode;
		firePropertyChange(PROPERTYNAME_MATCHPATHCODE, oldMatchPathCode, matchPathCode);
		// The index is cleared without an event. When the code is found, the index event then
		// carries -1 as the old value. Example: "\\file" to "\\dir\\file" fires old -1, new 2. An
		// unknown code leaves -1 and fires no index event.
		matchPathIndex = -1;
		for (int i = 0; i < MATCHPATHCODES.length; i++) {
			// The lookup uses the constant array, not the current list model, and calling equals
			// on the constant keeps a null code from throwing.
			if (MATCHPATHCODES[i].equals(this.matchPathCode)) {
				setMatchPathIndex(i);
				break;
			}
		}
	}
	
	//================================================================================
	// AppModel.MatchPathIndex: get and set
	//================================================================================
	
	/**
	 * Gets MatchPathIndex.
	 * @return Returns the matchPathIndex.
	 */
	public int getMatchPathIndex() {
		if (DEBUG_GET) System.out.println("[AppModel] getMatchPathIndex(): " + matchPathIndex);
		return matchPathIndex;
	}
	
	/**
	 * Sets MatchPathIndex.
	 * @param matchPathIndex The matchPathIndex to set.
	 */
	public void setMatchPathIndex(int matchPathIndex) {
		if (DEBUG_SET) System.out.println("[AppModel] setMatchPathIndex(): " + matchPathIndex);
		int oldIndex = getMatchPathIndex();
		this.matchPathIndex = matchPathIndex;
		firePropertyChange(PROPERTYNAME_MATCHPATHINDEX, oldIndex, matchPathIndex);
	}
	
	//================================================================================
	// AppModel.DeleteEmptyDirectories: get and set
	//================================================================================
	
	/**
	 * Gets DeleteEmptyDirectories.
	 * @return Returns the deleteEmptyDirectories.
	 */
	public boolean isDeleteEmptyDirectories() {
		if (DEBUG_GET) System.out.println("[AppModel] isDeleteEmptyDirectories(): " + deleteEmptyDirectories);
		return deleteEmptyDirectories;
	}
	
	/**
	 * Sets DeleteEmptyDirectories.
	 * @param deleteEmptyDirectories The deleteEmptyDirectories to set.
	 */
	public void setDeleteEmptyDirectories(boolean deleteEmptyDirectories) {
		if (DEBUG_SET) System.out.println("[AppModel] setDeleteEmptyDirectories(): " + deleteEmptyDirectories);
		boolean oldValue = isDeleteEmptyDirectories();
		this.deleteEmptyDirectories = deleteEmptyDirectories;
		firePropertyChange(PROPERTYNAME_DELETEEMPTYDIRECTORIES, oldValue, deleteEmptyDirectories);
	}
	
	//================================================================================
	// AppModel.MatchZeroLengthFiles: get and set
	//================================================================================
	
	/**
	 * Gets MatchZeroLengthFiles.
	 * @return Returns the matchZeroLengthFiles.
	 */
	public boolean isMatchZeroLengthFiles() {
		if (DEBUG_GET) System.out.println("[AppModel] isMatchZeroLengthFiles(): " + matchZeroLengthFiles);
		return matchZeroLengthFiles;
	}
	
	/**
	 * Sets MatchZeroLengthFiles.
	 * @param matchZeroLengthFiles The matchZeroLengthFiles to set.
	 */
	public void setMatchZeroLengthFiles(boolean matchZeroLengthFiles) {
		if (DEBUG_SET) System.out.println("[AppModel] setMatchZeroLengthFiles(): " + matchZeroLengthFiles);
		boolean oldValue = isMatchZeroLengthFiles();
		this.matchZeroLengthFiles = matchZeroLengthFiles;
		firePropertyChange(PROPERTYNAME_MATCHZEROLENGTHFILES, oldValue, matchZeroLengthFiles);
	}
	
	//================================================================================
	// AppModel.LogFile: get and set
	//================================================================================
	
	/**
	 * Gets LogFile.
	 * @return Returns the logFile.
	 */
	public String getLogFile() {
		if (DEBUG_GET) System.out.println("[AppModel] getLogFile(): " + logFile);
		return logFile;
	}
	
	/**
	 * Sets LogFile.
	 * @param logFile The logFile to set.
	 */
	public void setLogFile(String logFile) {
		if (DEBUG_SET) System.out.println("[AppModel] setLogFile(): " + logFile);
		String oldLogFile = getLogFile();
		this.logFile = logFile;
		firePropertyChange(PROPERTYNAME_LOGFILE, oldLogFile, logFile);
	}
	
	//================================================================================
	// AppModel.Status: get and set
	//================================================================================
	
	/**
	 * Gets Status.
	 * @return the status
	 */
	public String getStatus() {
		if (DEBUG_GET) System.out.println("[AppModel] getStatus(): " + status);
		return status;
	}
	
	/**
	 * Sets Status.
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		if (DEBUG_SET) System.out.println("[AppModel] setStatus(): " + status);
		String oldStatus = getStatus();
		this.status = status;
		safeFirePropertyChange(PROPERTYNAME_STATUS, oldStatus, status);
	}
	
	public Rectangle getBounds() {
		return bounds;
	}
	
	/**
	 * No change event is fired. Null is allowed, because writeObject() writes null and
	 * readObject() returns it.
	 */
	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}
	
	//================================================================================
	// save(): save the configuration settings to persistent storage
	//================================================================================
	
	public static void save() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			// The name must match load(). The file lies in the home directory.
			String filename = System.getProperty("user.home") + File.separator + "deldups2.dat";
			fos = new FileOutputStream(filename);
			oos = new ObjectOutputStream(fos);
			
			// If no instance was ever loaded, this writes a null object, and the next load() then
			// falls back to defaults.
			oos.writeObject(appModel);
			oos.close();
		} catch (Exception e) {
			// Failures are only printed, so the caller cannot tell that the settings were not
			// saved.
			System.err.println(e);
			e.printStackTrace();
		} finally {
			// A failed write skips oos.close(), so the file is closed here.
			try { if (fos != null) fos.close(); } catch (IOException e) { }
		}
	}
	
	//================================================================================
	// load(): load the configuration settings from persistent storage
	//================================================================================
	
	public static AppModel load() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		try {
			String filename = System.getProperty("user.home") + File.separator + "deldups2.dat";
			File f = new File(filename);
			// A missing file is not an error; the defaults are used instead.
			if (f.exists() && f.isFile()) {
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
				
				// The class must still be loadable under the same serialVersionUID, or this throws
				// and the catch below takes over.
				appModel = (AppModel) ois.readObject();
				ois.close();
			}
		} catch (Exception e) {
			// Any failure, such as a corrupt file or an unsupported version, is swallowed.
			// appModel keeps its earlier value, or gets defaults below if there was none.
			System.err.println(e);
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException e) { }
		}
		
		if (appModel == null) {
			appModel = new AppModel();
		}
		return appModel;
	}
	
	/*
	 * save and restore settings
	 */
	
	//================================================================================
	// Externalizable implementation:  writeExternal()
	//================================================================================
	
	/** {@inheritDoc} */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		if (DEBUG_GET) System.out.println("[AppModel] writeExternal()");
		// The version goes first so readExternal() can choose which fields follow.
		output.writeInt(VERSION); // save the version of the external object in case we need it later
		
		// add these objects in the order that they appear in the file
		output.writeUTF(directoryToCompare);
		// Each field must be written in the same order and with the same type as readExternal()
		// reads it. writeUTF() also rejects strings longer than 65535 encoded bytes.
		output.writeUTF(directoryToDeleteFrom);
		output.writeUTF(filterPattern);
		output.writeObject(wildCardListModel);
		output.writeUTF(wildCardCode);
		output.writeObject(matchPathListModel);
		output.writeUTF(matchPathCode);
		output.writeInt(matchPathIndex);
		output.writeBoolean(deleteEmptyDirectories);
		output.writeBoolean(matchZeroLengthFiles);
		output.writeUTF(logFile);
		// Added in version 2. New fields go after this one, together with a VERSION bump and a
		// matching read branch.
		output.writeObject(bounds);
	}
	
	//================================================================================
	// Externalizable implementation:  readExternal()
	//================================================================================
	
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		if (DEBUG_SET) System.out.println("[AppModel] readExternal()");
		// This records the version of the file just read, not VERSION. Saving again always writes
		// VERSION.
		version = input.readInt(); // read the version of the external object in case we need it now
		// Versions 1 and 2 share these first eleven fields. Version 1 files stop here, so bounds
		// stays null.
		if (version == 1 || version == 2) {
			// first read in base version objects, then look for new objects added in most recent version
			directoryToCompare = input.readUTF();
			directoryToDeleteFrom = input.readUTF();
			filterPattern = input.readUTF();
			// The saved list replaces the one built from the constant arrays, so the saved
			// contents win.
			wildCardListModel = (ObservableList) input.readObject();
			wildCardCode = input.readUTF();
			matchPathListModel = (ObservableList) input.readObject();
			matchPathCode = input.readUTF();
			// Restored as saved, not recomputed from matchPathCode.
			matchPathIndex = input.readInt();
			deleteEmptyDirectories = input.readBoolean();
			matchZeroLengthFiles = input.readBoolean();
			logFile = input.readUTF();
			
			// new in Version 2
			if (version == 2) {
				bounds = (Rectangle) input.readObject();
			}
		} else {
			// load() catches this and falls back to defaults.
			throw new IOException("AppModel.readExternal(): version " + Integer.toString(version) + " is not supported.");
		}
	}
}
