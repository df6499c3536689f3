/*
 * Keeps the application's settings in one Properties object that is read from and written to an
 * XML file, alongside live structures built from it: measurement limits keyed by identifier, a
 * user list with a Swing combo-box model over it, revision-period entries, and the printers and
 * serial ports found when the object is built. load fills the structures from the file and takes
 * the limit and user entries out of the properties, and save writes them back under the same key
 * patterns before storing the file. Many setters raise the modified flag, and load and save clear
 * it.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentAbstract;
import cz.solretro.revision.revisoftdb.SettingsLimit.Limit;
import cz.solretro.revision.revisoftdb.SettingsLimit.LimitItem;
import cz.solretro.revision.revisoftdb.SettingsLimit.Maximum;
import cz.solretro.revision.revisoftdb.SettingsLimit.Minimum;
import gnu.io.CommPortIdentifier;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Saves settings, limits, default locations etc.
 */
public class Settings {

	/**
	 * Raised by most setters, saveNew and getBaseDirectory; cleared by load and save. Several
	 * setters, such as those for function test, visual test, product number, default form and
	 * users, leave it unchanged.
	 */
	private boolean modified = false;
	/**
	 * Created when the class is loaded, so printer and serial-port discovery in the constructor
	 * runs at that moment.
	 */
	public static final Settings settings = new Settings();
	/**
	 * Backing store for plain settings, including window geometry under keys such as "<window>.X"
	 * and "<window>.Width".
	 */
	private Properties properties;
	/**
	 * Keyed by Limit.getIdentifier(), so adding a limit with an identifier already present
	 * replaces the old one.
	 */
	private Map<String, Limit> measurementLimits;
	/**
	 * Filled once in the constructor and never refreshed, so printers added later are not found by
	 * getPrinterService.
	 */
	private Map<String, PrintService> printMap;
	private ArrayList<String> portsList;
	private Locale locale;
	public static final int MINIMUM = 0;
	public static final int MAXIMUM = 1;

	/**
	 * Looks up every print service that can print a Printable (null means no attribute filter),
	 * keying each by name so a later service with the same name replaces an earlier one.
	 */
	Settings() {
		properties = new Properties();
		measurementLimits = new HashMap<String, Limit>();
		printMap = new HashMap<String, PrintService>();

		PrintService[] lookupPrintServices = PrintServiceLookup.lookupPrintServices(
				DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		for (PrintService printService : lookupPrintServices) {
			printMap.put(printService.getName(), printService);
		}
		portsList = new ArrayList<String>();
		// Only PORT_SERIAL identifiers are kept; other port types reported by the comm library are
		// skipped.
		Enumeration enumComm = CommPortIdentifier.getPortIdentifiers();
		while (enumComm.hasMoreElements()) {
			CommPortIdentifier cpiComm = (CommPortIdentifier) enumComm.nextElement();
			if (cpiComm.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				portsList.add(cpiComm.getName());
			}
		}
		// Stays the JVM default unless load finds a matching Language entry or setLocale changes
		// it.
		locale = Locale.getDefault();
	}

	Settings(Settings source) {
		// Calling this() first repeats printer and serial-port discovery and gives fresh, empty
		// maps before the source's state is copied in.
		this();
		// The source's properties become the defaults of the new object: reads fall through to the
		// source's live entries, while setProperty on the copy does not change the source.
		properties = new Properties(source.getProperties());
		this.locale = source.getLocale();
		revisionPeriodProperties.putAll(source.revisionPeriodProperties);

		// The map entries point to the same Limit objects as the source, so changing a limit's
		// items through either object shows in both.
		for (String key : source.getMeasurementNames()) {
			measurementLimits.put(key, source.getMeasurementLimit(key));
		}
		// Each user is copied with Object.clone, a shallow copy whose String fields are immutable;
		// a user whose clone throws is left out.
		for (User user : source.getUsers()) {
			try {
				users.add((User) user.clone());
			} catch (CloneNotSupportedException ex) {
			}
		}
	}

	/**
	 * Prepares a fresh configuration in memory by rebuilding the default limits and default forms,
	 * then raises modified; writing the file is left to save.
	 */
	public void saveNew() {

		createDefaultLimits();
		setDefaultForm(ApplianceType.ApplianceSubType.TYPE12, "appliance");
		setDefaultForm(ApplianceType.ApplianceSubType.TYPE3, "appliance");
		setDefaultForm(ApplianceType.ApplianceSubType.TYPE45, "appliance");
		setDefaultForm(ApplianceType.ApplianceSubType.TYPE6, "medic");
		modified = true;
	}

	public void setModified(boolean value) {
		modified = value;
	}

	public void setSupposeFunctionTest(boolean value) {
		properties.setProperty("FunctionTest", Boolean.toString(value));
	}

	public boolean isSupposeFunctionTest() {
		// An absent key counts as true.
		return Boolean.parseBoolean(properties.getProperty("FunctionTest", Boolean.toString(true)));
	}

	public void setSupposeVisualTest(boolean value) {
		properties.setProperty("VisualTest", Boolean.toString(value));
	}

	public boolean isSupposeVisualTest() {
		return Boolean.parseBoolean(properties.getProperty("VisualTest", Boolean.toString(true)));
	}

	/**
	 * Linear search that returns the note of the first user with this exact name; a null name or
	 * no match gives null.
	 */
	public String getUserNote(String name) {
		if (name != null) {
			for (int i = 0; i < users.size(); i++) {
				User user = users.get(i);
				if (user.getName().equals(name)) {
					return user.getNote();
				}
			}
		}
		return null;
	}

	void setProductNumber(String text) {
		properties.setProperty("ProductNumber", text);
	}

	String getProductNumber() {
		return properties.getProperty("ProductNumber");
	}

	void setProtocolNumberFormat(String text) {
		properties.setProperty("ProtocolFormat", text);
	}

	String getProtocolNumberFormat() {
		// "%" is returned when no format has been stored.
		return properties.getProperty("ProtocolFormat", "%");
	}

	/**
	 * Copies into the existing list instead of replacing it, so references from getUsers stay
	 * valid, then refreshes the combo-box model so views reread it.
	 */
	void setUsers(List<User> us) {
		users.clear();
		users.addAll(us);
		userListModel.update();
	}

	/**
	 * Replaces all limits with built-in defaults. Maximum limits carry one item for a default
	 * ApplianceType. Minimum limits carry one item per appliance class or group combination.
	 */
	private void createDefaultLimits() {
		measurementLimits.clear();
		Limit limit;
		limit = new Maximum(InstrumentAbstract.ID);
		limit.setLimit(new LimitItem(new ApplianceType(), .0005f));
		addLimit(limit);

		limit = new Maximum(InstrumentAbstract.IDELTA);
		limit.setLimit(new LimitItem(new ApplianceType(), .0005f));
		addLimit(limit);

		limit = new Maximum(InstrumentAbstract.IPE);
		limit.setLimit(new LimitItem(new ApplianceType(), 0.0035f));
		addLimit(limit);

		limit = new Maximum(InstrumentAbstract.IF);
		limit.setLimit(new LimitItem(new ApplianceType(), 0.0005f));
		addLimit(limit);

		limit = new Maximum(InstrumentAbstract.RPE);
		limit.setLimit(new LimitItem(new ApplianceType(), 0.3f));
		addLimit(limit);

		limit = new Minimum(InstrumentAbstract.RISO);
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.UNKNOWN,
				ApplianceType.ApplianceClass.I, ApplianceType.ApplianceSubType.TYPE45), 2.0e6f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.UNKNOWN,
				ApplianceType.ApplianceClass.I, ApplianceType.ApplianceSubType.UNKNOWN), 1.0e6f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.UNKNOWN,
				ApplianceType.ApplianceClass.II, ApplianceType.ApplianceSubType.UNKNOWN), 2.0e6f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.UNKNOWN,
				ApplianceType.ApplianceClass.III, ApplianceType.ApplianceSubType.UNKNOWN), .25e6f));
		addLimit(limit);

		// IM1 to IM4 each get one item per group B_BF, C_CF and D_CFd, all for subtype TYPE6.
		limit = new Minimum(InstrumentAbstract.IM1);
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.B_BF,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), 0.0005f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.C_CF,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), .05e-3f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.D_CFd,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), .05e-3f));
		addLimit(limit);

		limit = new Minimum(InstrumentAbstract.IM2);
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.B_BF,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), 0.005f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.C_CF,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), .05e-3f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.D_CFd,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), .5e-3f));
		addLimit(limit);

		limit = new Minimum(InstrumentAbstract.IM3);
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.B_BF,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), 0.005f));

		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.C_CF,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), .05e-3f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.D_CFd,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), .5e-3f));
		addLimit(limit);

		limit = new Minimum(InstrumentAbstract.IM4);
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.B_BF,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), 0.005f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.C_CF,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), .05e-3f));
		limit.setLimit(new LimitItem(new ApplianceType(ApplianceType.ApplianceGroup.D_CFd,
				ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.TYPE6), .5e-3f));
		addLimit(limit);

	}

	/**
	 * Replaces any limit already stored under the same identifier.
	 */
	public void addLimit(Limit limit) {
		measurementLimits.put(limit.getIdentifier(), limit);
	}

	/**
	 * First pass of load. It creates an empty Minimum or Maximum for each "MeasurementLimit.<id>"
	 * entry whose id has no dot, so load's second pass has a limit to attach items to. Values
	 * other than "Minimum" or "Maximum" create nothing.
	 */
	private void createLimits() {
		List<Limit> foundLimits = new ArrayList<Limit>();
		Set<String> names = properties.stringPropertyNames();
		for (String string : names) {
			// only measurement limits
			if (string.startsWith("MeasurementLimit.")) {
				String value = properties.getProperty(string);
				if (value == null) {
					continue;
				} // no value?

				// 17 is the length of "MeasurementLimit.", so "MeasurementLimit.ABC" gives "ABC"
				// and "MeasurementLimit.ABC.12" gives "ABC.12".
				String id = string.substring(17);

				// entries without an appliance type index define the kind of the limit
				if (id.indexOf('.') == -1) {
					Limit limit;
					if ("Minimum".equals(value)) {
						limit = new Minimum(id);
						foundLimits.add(limit);
						addLimit(limit);
						continue;
					}
					if ("Maximum".equals(value)) {
						limit = new Maximum(id);
						foundLimits.add(limit);
						addLimit(limit);
						continue;
					}
				}
			}
		}
	}

	/**
	 * Properties.loadFromXML adds the file's entries to the existing ones, so keys absent from the
	 * file keep their current values. Limit kinds are built in a separate pass before the values
	 * because the key set has no defined order and an item needs its Limit to exist first.
	 */
	public void load(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			properties.loadFromXML(in);
		}
		// Language is compared with Locale.toString() of each available locale; with no match, the
		// current locale stays.
		String lang = properties.getProperty("Language", Locale.getDefault().toString());
		Locale[] avl = Locale.getAvailableLocales();
		for (int x = 0; x < avl.length; x++) {
			if (avl[x].toString().equals(lang)) {
				locale = avl[x];
				break;
			}
		}
		// Clear the old limits before createLimits() rebuilds them from the file, so limits that
		// are absent from the file do not survive the load.
		measurementLimits.clear();

		createLimits();

		// The names set is taken once, so removing entries inside the loop does not affect the
		// iteration.
		Set<String> names = properties.stringPropertyNames();
		for (String string : names) {

			// copy RevisionPeriod Appliance groups
			if (string.startsWith("RevisionPeriod.")) {
				// Revision entries are copied but also left in properties, unlike the limit and
				// user entries.
				revisionPeriodProperties.setProperty(string, properties.getProperty(string));
			}

			// measurement limits
			if (string.startsWith("MeasurementLimit.")) {
				String value = properties.getProperty(string);
				if (value != null) {
					String id = string.substring(17);
					int idx = id.indexOf('.');

					// Example: key "MeasurementLimit.ABC.12" with value "0.5" gives idStr "ABC",
					// limType 12 and an item of 0.5 for ApplianceType.getInstance(12). A
					// non-numeric type code or value skips just that entry.
					if (idx != -1) {
						String idStr = id.substring(0, idx);
						try {
							int limType = Integer.parseInt(id.substring(idx + 1));
							Limit actualLimit = measurementLimits.get(idStr);
							float val = Float.parseFloat(value);

							actualLimit.setLimit(new LimitItem(ApplianceType.getInstance(limType), val));
						} catch (NumberFormatException ex) {
						}
					}
				}
				// Both kind and value entries leave properties here; measurementLimits holds them
				// from now on and save regenerates the keys.
				properties.remove(string);
			}
		}
		// Entries "User.name<n>" become users. The note key comes from replacing ".name" with
		// ".note", e.g. "User.name3" to "User.note3". A missing note gives a null note. Users are
		// added in the set's iteration order, which need not follow n.
		users.clear();
		for (String string : names) {
			if (string.startsWith("User.name")) {

				String lname = properties.getProperty(string);
				properties.remove(string);
				String note = string.replaceFirst(".name", ".note");
				String lnote = properties.getProperty(note);
				properties.remove(note);
				users.add(new User(lname, lnote));
			}
		}
		// The model's cached array is dropped so views see the users just loaded.
		userListModel.update();

		modified = false;
	}

	/**
	 * Rebuilds the limit and user keys from the live structures, merges the revision periods and
	 * writes everything to the XML file, then clears modified.
	 */
	public void save(File name) throws IOException {
		// Users and limits are written anew below, so entries of removed ones must not stay.
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("User.name") || key.startsWith("User.note") || key.startsWith("MeasurementLimit.")) {
				properties.remove(key);
			}
		}

		for (String string : measurementLimits.keySet()) {
			Limit limit = measurementLimits.get(string);
			// A limit that is neither Minimum nor Maximum is written with an empty kind, which
			// createLimits does not turn into a limit on load.
			String sign = "";
			if (limit instanceof Minimum) {
				sign = "Minimum";
			}
			if (limit instanceof Maximum) {
				sign = "Maximum";
			}
			properties.setProperty("MeasurementLimit." + string, sign);
			// Each item becomes "MeasurementLimit.<id>.<type code>" with Float.toString of its
			// value, the form load's second pass parses.
			for (LimitItem limitItem : limit.getLimits()) {
				// save measurement id name as MeasurementLimit.[id].[appliance type code]
				int typeCode = ApplianceType.toInteger(limitItem.getType());
				properties.setProperty("MeasurementLimit." + string + "." + Integer.toString(typeCode),
						Float.toString(limitItem.getValue()));
			}

		}
		// cnt advances only for written users, so indices stay contiguous from 0 even when null
		// entries are skipped.
		int cnt = 0;
		for (User user : users) {
			if (user == null) {
				continue;
			}
			properties.setProperty("User.name" + cnt, user.getName());
			// A user without a note is written without one, as load reads it.
			if (user.getNote() != null) {
				properties.setProperty("User.note" + cnt, user.getNote());
			}
			cnt++;
		}
		// The revision entries are put back into properties, overwriting any copy already there
		// from load.
		Enumeration<?> names = revisionPeriodProperties.propertyNames();
		while (names.hasMoreElements()) {
			String propName = (String) names.nextElement();
			properties.put(propName, revisionPeriodProperties.getProperty(propName));
		}
		// The file is opened only now, so a failure above leaves the old file as it was.
		try (OutputStream os = new FileOutputStream(name)) {
			properties.storeToXML(os, "revisoftdb settings file");
		}
		modified = false;
	}

	/**
	 * Returns null as soon as any of the four keys is missing, so callers fall back to defaults.
	 * An unparsable value uses a fixed fallback instead: 100 for X, 0 for Y, 600 for width, 500
	 * for height.
	 */
	public Rectangle getWindowPosition(String windowName) {
		Rectangle ret = new Rectangle();
		String value;
		value = properties.getProperty(windowName + ".X");

		if (value == null) {
			return null;
		}
		try {
			ret.x = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			ret.x = 100;
		}

		value = properties.getProperty(windowName + ".Y");
		if (value == null) {
			return null;
		}
		try {
			ret.y = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			ret.y = 0;
		}

		value = properties.getProperty(windowName + ".Width");
		if (value == null) {
			return null;
		}
		try {
			ret.width = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			ret.width = 600;
		}

		value = properties.getProperty(windowName + ".Height");
		if (value == null) {
			return null;
		}
		try {
			ret.height = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			ret.height = 500;
		}
		return ret;
	}

	/**
	 * A null rectangle is ignored and modified stays as it was.
	 */
	public void setWindowPosition(String windowName, Rectangle rect) {
		if (rect != null) {
			properties.setProperty(windowName + ".X", String.valueOf(rect.x));
			properties.setProperty(windowName + ".Y", String.valueOf(rect.y));
			properties.setProperty(windowName + ".Width", String.valueOf(rect.width));
			properties.setProperty(windowName + ".Height", String.valueOf(rect.height));
			modified = true;
		}
	}

	/**
	 * Saved bounds are used only when "SaveWindows" is true and all four keys exist. Otherwise
	 * defaultBounds is used. If that is null, the window keeps its size and is centred: a 600x500
	 * window on a 1920x1080 screen gets x=660 and y=290.
	 */
	public void setWindowBounds(String windowName, Window dlg, Rectangle defaultBounds) {
		if (getBoolean("SaveWindows")) {
			Rectangle rect = getWindowPosition(windowName);
			if (rect != null) {
				dlg.setBounds(rect);
				return;
			}
		}
		Rectangle rect = defaultBounds;
		if (rect == null) {
			rect = dlg.getBounds();
			Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
			rect.x = (scrsize.width - dlg.getWidth()) / 2;
			rect.y = (scrsize.height - dlg.getHeight()) / 2;
		}
		dlg.setBounds(rect);
	}

	public String getSerialPortName() {
		// "COM1" when nothing is stored.
		return properties.getProperty("SerialPort", "COM1");
	}

	public void setSerialPortName(String portName) {
		if (portName != null) {
			properties.setProperty("SerialPort", portName);
			modified = true;
		}
	}

	public String getInstrument() {
		// "PU294" when nothing is stored.
		return properties.getProperty("Instrument", "PU294");
	}

	public void setInstrument(String instrument) {
		if (instrument != null) {
			properties.setProperty("Instrument", instrument);
			modified = true;
		}
	}

	public Limit getMeasurementLimit(String measId) {
		// Null when no limit has this identifier.
		return measurementLimits.get(measId);
	}

	void removeMeasurementLimit(Limit limit) {
		if (limit != null) {
			measurementLimits.remove(limit.getIdentifier());
			modified = true;
		}
	}

	Set<String> getMeasurementNames() {
		// The key set is a live view of the map, so removing through it removes limits.
		return measurementLimits.keySet();
	}

	void setBoolean(String id, boolean b) {
		properties.setProperty(id, String.valueOf(b));
		modified = true;
	}

	/**
	 * An absent key, or any text other than "true" in any letter case, gives false.
	 */
	boolean getBoolean(String id) {
		String value = properties.getProperty(id);
		if (value == null) {
			return false;
		}
		try {
			return Boolean.parseBoolean(value);
		} catch (NumberFormatException ex) {
		}
		return false;
	}

	/**
	 * Defaults to a "ReviSoftDB" folder in the user's home directory. When the folder does not
	 * exist it is created and its path is stored, which raises modified.
	 */
	public String getBaseDirectory() {
		String dir = properties.getProperty("BaseDirectory", System.getProperty("user.home")
							 + File.separator + "ReviSoftDB");
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
			properties.setProperty("BaseDirectory", dir);
			modified = true;
		}
		return dir;
	}

	/**
	 * Creates the folder if needed before storing the path.
	 */
	public void setBaseDirectory(String dir) {
		if (dir != null) {
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}

			properties.setProperty("BaseDirectory", dir);
			modified = true;
		}
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * The live object is returned; changes made through it do not raise modified.
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Only the backing store is replaced; limits, users and revision periods keep their current
	 * contents.
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getActualUser() {
		return properties.getProperty("ActualUser", "");
	}

	public void setActualUser(String userName) {
		if (userName != null) {
			properties.setProperty("ActualUser", userName);
			modified = true;
		}
	}

	/**
	 * show message about successful transfer
	 */
	public void setMessageAfterTransfer(boolean value) {
		properties.setProperty("MessageAfterTransfer", Boolean.toString(value));
	}

	boolean isMessageAfterTransfer() {
		return Boolean.parseBoolean(properties.getProperty("MessageAfterTransfer", Boolean.toString(true)));
	}

	public void setFillRevisionInterval(boolean value) {
		properties.setProperty("FillRevisionInterval", Boolean.toString(value));
	}


	boolean isFillRevisionInterval() {
		return Boolean.parseBoolean(properties.getProperty("FillRevisionInterval", Boolean.toString(true)));
	}

	int getPaperOrientation() {
		// Non-numeric stored text makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(properties.getProperty("PaperOrientation", "0"));
	}

	void setPaperOrientation(int orientation) {
		// Returning early keeps modified unchanged when the value is the same.
		if (orientation == getPaperOrientation()) {
			return;
		}
		properties.setProperty("PaperOrientation", Integer.toString(orientation));
		modified = true;
	}

	/**
	 * Keys are "RevisionPeriod." followed by the string forms of subtype, group and class, joined
	 * with no separator, as built in getPeriod and setPeriod.
	 */
	Properties revisionPeriodProperties = new Properties();

	/**
	 * Builds the key from the three parts. With no stored entry it returns ApplianceType's default
	 * interval; with an unparsable entry it returns -1.
	 */
	int getPeriod(ApplianceType.ApplianceSubType subType, ApplianceType.ApplianceGroup applianceGroup, ApplianceType.ApplianceClass applianceClass) {
		ApplianceType applianceType = new ApplianceType(applianceGroup, applianceClass, subType);
		StringBuilder builder = new StringBuilder();
		builder.append("RevisionPeriod.");
		builder.append(applianceType.getApplianceSubType());
		builder.append(applianceType.getApplianceGroup());
		builder.append(applianceType.getApplianceClass());
		String name = builder.toString();
		String value = revisionPeriodProperties.getProperty(name);
		if (value == null) {
			// not found, return default value
			return ApplianceType.getDefaultRevisionInterval(applianceType);
		}
		int ret = -1;
		try {
			ret = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
		}
		return ret;
	}

	void setPeriod(ApplianceType.ApplianceSubType subType, ApplianceType.ApplianceGroup applianceGroup,
			ApplianceType.ApplianceClass applianceClass, int period) {
		ApplianceType applianceType = new ApplianceType(applianceGroup, applianceClass, subType);
		StringBuilder builder = new StringBuilder();
		builder.append("RevisionPeriod.");
		builder.append(applianceType.getApplianceSubType());
		builder.append(applianceType.getApplianceGroup());
		builder.append(applianceType.getApplianceClass());
		String name = builder.toString();
		revisionPeriodProperties.setProperty(name, Integer.toString(period));
		modified = true;
	}

	
	/**
	 * Same lookup and fallbacks as getPeriod, but for an ApplianceType the caller has already
	 * built.
	 */
	int getDefaultRevisionInterval(ApplianceType applianceType) {

		StringBuilder builder = new StringBuilder();
		builder.append("RevisionPeriod.");
		builder.append(applianceType.getApplianceSubType());
		builder.append(applianceType.getApplianceGroup());
		builder.append(applianceType.getApplianceClass());
		String name = builder.toString();
		String value = revisionPeriodProperties.getProperty(name);
		if (value == null) {
			// not found, return default value
			return ApplianceType.getDefaultRevisionInterval(applianceType);
		}
		int ret = -1;
		try {
			ret = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
		}
		return ret;
	}

	/**
	 * Combo-box model over users. The users are copied to an array on first access and reused
	 * until update clears it. The selected item is the ActualUser name string, not a User object.
	 */
	public class UsersListModel extends AbstractListModel implements ComboBoxModel {

		Object[] objects;

		public int getSize() {
			if (objects == null) {
				objects = users.toArray();
			}
			return objects.length;
		}

		public Object getElementAt(int i) {
			if (objects == null) {
				objects = users.toArray();
			}
			return objects[i];
		}

		public void update() {
			objects = null;
			// Fires a change for index 0 only, which tells listeners to reread the model, and the
			// next access rebuilds the array.
			fireContentsChanged(this, 0, 0);
		}

		/**
		 * Objects that are not User, such as typed text, are ignored, so the stored user stays the
		 * same.
		 */
		public void setSelectedItem(Object object) {
			if (object instanceof User) {
				setActualUser(((User) object).getName());
			}
		}

		public Object getSelectedItem() {
			return getActualUser();
		}
	}

	/**
	 * Refreshed by setUsers and load after they change the list.
	 */
	UsersListModel userListModel = new UsersListModel();

	public UsersListModel getUsersListModel() {
		return userListModel;
	}

	/**
	 * Holds a user's name and note. toString returns the name so list views show it. clone is a
	 * shallow Object.clone, used by the copy constructor.
	 */
	public static class User implements Cloneable {

		private String name, note;

		public User(String nm, String no) {
			name = nm;
			note = no;
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		@Override
		public String toString() {
			return getName();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}
	}

	private ArrayList<User> users = new ArrayList<User>();

	/**
	 * The live list is returned; changes through it do not refresh the model or raise modified.
	 */
	public List<User> getUsers() {
		return users;
	}

	public Map<String, Limit> getMeasurementLimits() {
		return measurementLimits;
	}

	public void setMeasurementLimits(Map<String, Limit> measurementLimits) {
		this.measurementLimits = measurementLimits;

	}

	public PrintService getPrinterService() {
		// Null when no printer name is stored or the name matches no service found at
		// construction.
		return printMap.get(getPrinterName());
	}

	public void setPrinterName(String name) {
		if (name != null) {
			properties.setProperty("Printer", name);
			modified = true;
		}
	}

	public String getPrinterName() {
		return properties.getProperty("Printer");
	}

	public Set<String> getPrinterNames() {
		return printMap.keySet();
	}

	public List<String> getSerialPortNames() {
		return portsList;
	}

	public String getDefaultForm(ApplianceType.ApplianceSubType type) {
		// The key is the enum constant's name, e.g. "TYPE6"; "" when unset.
		return properties.getProperty(type.name(), "");
	}

	public void setDefaultForm(ApplianceType.ApplianceSubType type, String fileName) {
		properties.setProperty(type.name(), fileName);
	}

	/**
	 * Stores Language as Locale.toString(), the form load matches against the available locales.
	 * Only a changed locale raises modified, and then the properties are written to standard
	 * output.
	 */
	public void setLocale(Locale locale) {
		if (!this.locale.equals(locale)) {
			this.locale = locale;
			properties.setProperty("Language", locale.toString());
			modified = true;
			System.out.println(properties);
		}
	}

	public Locale getLocale() {
		return locale;
	}
}
