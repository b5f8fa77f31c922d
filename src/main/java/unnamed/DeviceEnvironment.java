/*
 * Answers device questions for the rest of the program from one shared instance. It reads the
 * platform string, system properties and supported content types through the located
 * PropertiesIntf service, and it reads the stored device family, edition and id through the
 * PersistHashIntf store. The vendor and model checks lowercase the platform string and search it
 * for marker substrings, or for a four-character model code taken right after the vendor name. It
 * also picks the clip directory: the memory card when asked, then the videos directory, then the
 * first file system root. It creates that directory before returning it. As a file system listener
 * it re-runs the memory card lookup whenever roots change.
 */
package unnamed;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

public final class DeviceEnvironment implements DeviceInfoProvider, FileSystemListener {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DeviceEnvironment instance = null;
    private String appDirectory = null;
    private String deviceId = null;
    private ServiceLocator services = ServiceLocator.getInstance();
    /**
     * Searched with indexOf for a four-character code, so the list is never split into tokens.
     */
    private static String nokiaModelCodes = "6600 3230 6260 6620 6670 7610 6630 6680 6681 6682 3250 5500 5700 6110 6120 6121 6124 6290 5320 6210 6220 6650";
    private static String nokiaSeriesCodes = "2690 2220 3208 6600i 2720 2730 6216 2700 6208 8800 2330 2320 7100 5130 2323 8800 3610 7610 7210 7310 6600 6600 3600 5220 6212 1680 7070 2680 5000 6300i 3555 3120 2600 6263 8800 6301 5310 5610 6555 7900 7500 6267 6500 6500 2630 2660 2760";
    private static String nokiaExtraCodes = "2710 7230 5330 X3 6750 3720 3710 7020 6700 6303 6260 7510";
    /**
     * Starts true and only memory card lookups in resolveDirectory change it; once false, every
     * later resolveDirectory call prefers the videos directory.
     */
    private boolean dirAvailable = true;

    public static DeviceEnvironment getInstance() {
        if (instance == null) {
            instance = new DeviceEnvironment();
        }

        return instance;
    }

    private DeviceEnvironment() {
        PersistHash store = (PersistHash)ServiceLocator.getInstance().lookup("PersistHashIntf");

        try {
            // A failed read is ignored and leaves deviceId null, so initDeviceId will generate a
            // new id.
            this.deviceId = store.contains("deviceId");
        } catch (Exception e) {
            ;
        }

    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public static String getDefaultVersion() {
        return "0";
    }

    public final void initDeviceId(String seed) {
        // Does nothing once an id exists. Otherwise it flags the store with "newclient", encodes
        // the seed followed by the current time in milliseconds into the new id, and saves it
        // under "deviceId". Store failures are ignored, so the id still lives in memory for this
        // run.
        if (this.deviceId == null) {
            PersistHash store = (PersistHash)ServiceLocator.getInstance().lookup("PersistHashIntf");

            try {
                store.set("newclient", "true");
            } catch (Exception e) {
            }

            seed = IdEncoder.encode(seed + System.currentTimeMillis());
            this.deviceId = seed;

            try {
                store.put("deviceId", this.deviceId);
            } catch (Exception e) {
            }

        }
    }

    /** True on Series 60 phones. */
    public final boolean isReachable() {
        boolean result = false;
        PersistHash store = (PersistHash)ServiceLocator.getInstance().lookup("PersistHashIntf");
        // All three checks must hold: the platform names the vendor, the stored "family" value is
        // not the excluded one, and either that value is the accepted family or the model code is
        // known.
        if (this.isNokiaPlatform() && !"Series 40".equals(store.get("family")) && ("Series 60".equals(store.get("family")) || this.isKnownNokiaModel())) {
            result = true;
        }

        return result;
    }

    /**
     * Reads the raw "microedition.platform" property. If any of the four marker substrings is
     * present, the device counts as known at once; otherwise the four characters after the
     * five-letter vendor name must appear in nokiaModelCodes. With the vendor name at index 0, the
     * code is characters 5 to 8. A platform string too short for that substring throws, and the
     * catch turns this into false.
     */
    private boolean isKnownNokiaModel() {
        boolean result = false;

        try {
            PropertiesIntf properties = (PropertiesIntf)this.services.lookup("PropertiesIntf");
            String platform = properties.getPropertyOrNull("microedition.platform");
            if (platform != null) {
                String lower = platform.toLowerCase();
                if (lower.indexOf("nokia") != -1)
                    if (lower.indexOf("nokian") == -1 && lower.indexOf("nokiax") == -1 && lower.indexOf("nokiae") == -1 && lower.indexOf("s60") == -1) {
                        // four characters right after "nokia" form the model code
                        int index = lower.indexOf("nokia");
                        String model = lower.substring(index + 5, index + 9);
                        if (nokiaModelCodes.indexOf(model) != -1) {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * True when the vendor name is followed by "c", or when the four characters after it appear in
     * nokiaSeriesCodes or, failing that, in nokiaExtraCodes. A missing property or any exception
     * gives false.
     */
    public final boolean isNokiaSeriesCode() {
        boolean result = false;

        try {
            PropertiesIntf properties = (PropertiesIntf)this.services.lookup("PropertiesIntf");
            String platform = properties.getPropertyOrNull("microedition.platform");
            if (platform != null) {
                String lower = platform.toLowerCase();
                if (lower.indexOf("nokia") != -1)
                    if (lower.indexOf("nokiac") != -1) {
                        result = true;
                    } else {
                        int index = lower.indexOf("nokia");
                        String model = lower.substring(index + 5, index + 9);
                        if (nokiaSeriesCodes.indexOf(model) != -1) {
                            result = true;
                        } else if (nokiaExtraCodes.indexOf(model) != -1) {
                            result = true;
                        }
                    }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /** True on Series 40 3rd Edition phones. */
    public final boolean isEnabled() {
        boolean result = false;
        PersistHash store = (PersistHash)ServiceLocator.getInstance().lookup("PersistHashIntf");
        // Needs the vendor match plus both stored values. A missing family or edition gives false,
        // because equals is called on the literal.
        if (this.isNokiaPlatform() && "Series 40".equals(store.get("family")) && "3rd".equals(store.get("edition"))) {
            result = true;
        }

        return result;
    }

    /**
     * Uses PropertiesIntf.getPlatform rather than the raw property, and any lookup failure reads
     * as false.
     */
    public final boolean isNokiaPlatform() {
        boolean result = false;

        try {
            PropertiesIntf properties = (PropertiesIntf)this.services.lookup("PropertiesIntf");
            String platform = properties.getPlatform();
            if (platform != null) {
                String lower = platform.toLowerCase();
                if (lower.indexOf("nokia") != -1) {
                    result = true;
                }
            }
        } catch (Exception e) {
            ;
        }

        return result;
    }

    /**
     * Same match as isNokiaPlatform, but with a different vendor marker.
     */
    public final boolean isSonyEricssonPlatform() {
        boolean result = false;

        try {
            PropertiesIntf properties = (PropertiesIntf)this.services.lookup("PropertiesIntf");
            String platform = properties.getPlatform();
            if (platform != null) {
                String lower = platform.toLowerCase();
                if (lower.indexOf("sonye") != -1) {
                    result = true;
                }
            }
        } catch (Exception e) {
            ;
        }

        return result;
    }

    /**
     * An explicit "true" in the emulator property wins. Otherwise the platform string must carry
     * both SDK markers, or the toolkit marker.
     */
    public final boolean isEmulator() {
        boolean result = false;

        try {
            PropertiesIntf properties = (PropertiesIntf)this.services.lookup("PropertiesIntf");
            String value = properties.getProperty("Minezo-On-Emulator");
            if ("true".equals(value)) {
                result = true;
            } else {
                value = properties.getPlatform();
                if (value != null) {
                    value = value.toLowerCase();
                    if (value.indexOf("sonyericsson") != -1 && value.indexOf("javasdk") != -1) {
                        result = true;
                    } else if (value.indexOf("sunmicrosystems_wtk") != -1) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            ;
        }

        return result;
    }

    public final boolean isDirAvailable() {
        return this.dirAvailable;
    }

    /**
     * Resolved once from phone memory and cached; later calls skip the lookup even if roots
     * change.
     */
    public final String getAppDirectory() {
        if (this.appDirectory == null) {
            this.appDirectory = this.resolveDirectory(false);
            if (this.appDirectory == null) {
                throw sneakyThrow(new AppException("No phonemem applicaiton directory exists"));
            }
        }

        return this.appDirectory;
    }

    /**
     * Called by the file system registry on root changes. The memory card result is not stored in
     * appDirectory, so the call's lasting effect is the dirAvailable flag. The listener is removed
     * and added again, and all failures are swallowed so the callback never throws.
     */
    public final void rootChanged(int state, String rootName) {
        try {
            this.resolveDirectory(true);

            try {
                FileSystemRegistry.removeFileSystemListener(this);
                FileSystemRegistry.addFileSystemListener(this);
            } catch (Exception e) {
                ;
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Order of preference: the memory card (only when asked), then the videos directory, then the
     * first root. "vidclip/" is appended and the whole chain is created before returning.
     */
    public final String resolveDirectory(boolean useMemoryCard) {
        String directory = null;
        FileAccess files = new FileAccess();

        String root;
        if (useMemoryCard) {
            try {
                root = FileAccess.getMemoryCardRoot();
                if (!files.exists("file:///" + root)) {
                    // A missing card clears dirAvailable, which sends the lookup below to the
                    // videos directory.
                    this.dirAvailable = false;
                    directory = null;
                } else {
                    this.dirAvailable = true;
                    directory = root + "vidclip/";
                }
            } catch (SecurityException e) {
                // Security failures go to the caller instead of falling back.
                throw e;
            } catch (Exception e) {
                directory = null;
            }
        } else {
            directory = System.getProperty("fileconn.dir.videos");
            if (directory != null) {
                root = directory.substring(8);
                directory = root + "vidclip/";
            }
        }

        // Runs in both branches, so once a card lookup has cleared dirAvailable, even phone-memory
        // calls take the videos directory.
        if (!this.dirAvailable && (directory = System.getProperty("fileconn.dir.videos")) != null) {
            root = directory.substring(8);
            directory = root + "vidclip/";
        }

        // Last resort. getRootDirectory throws when no root exists, so this method never returns
        // null.
        if (directory == null) {
            root = FileAccess.getRootDirectory();
            directory = root + "vidclip/";
        }

        files.createDirectories("file:///" + directory);
        return directory;
    }

    /**
     * typePart is matched case-sensitively and lowerCasePart against the lowercased type, so
     * lowerCasePart must be lowercase to ever match. The loop stops at the first type matching
     * both.
     */
    public final boolean supportsContentType(String typePart, String lowerCasePart) {
        boolean result = false;
        PropertiesIntf properties = (PropertiesIntf)this.services.lookup("PropertiesIntf");
        String[] types = properties.getSupportedContentTypes();

        for(int i = 0; i < types.length; ++i) {
            String type = types[i];
            if (type.indexOf(typePart) != -1) {
                String lower = type.toLowerCase();
                if (lower.indexOf(lowerCasePart) != -1) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
