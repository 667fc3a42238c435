package config;

/** Build-time switches. This is the free edition. */
public class BuildFlags {
    public static final boolean premium = false;
}
