/*
 * Loads dialog strings for the host app by reading resource ids through reflection on the app's
 * generated R class, and falls back to built-in defaults. The Context given to the constructor is
 * stored statically because lookupString is static. loadStrings must run before any getter,
 * because until then every getter returns null.
 */
package com.selvalix.astrastartlibs;

import android.content.Context;

public final class StringResources {
    private static Context context;
    private String confirmText;
    private String deviceNotFoundText;
    private String behaviorText;
    private String openniErrorText;
    private String packageName;
    private String quitText;
    private String warningTitle;

    public StringResources(Context context) {
        StringResources.context = context;
    }

    /**
     * Always returns 0. Every lookup uses the resource type "string" and the package name read
     * once here.
     */
    public final int loadStrings() {
        this.packageName = context.getPackageName();
        this.deviceNotFoundText = lookupString(this.packageName, "string", "dev_not_found", "device not found");
        this.warningTitle = lookupString(this.packageName, "string", "dialog_warning", "Warnning");
        this.confirmText = lookupString(this.packageName, "string", "confirm", "confirm");
        this.behaviorText = lookupString(this.packageName, "string", "dialog_behavior", "0");
        this.quitText = lookupString(this.packageName, "string", "btn_quit", "Quit");
        lookupString(this.packageName, "string", "out_of_date", "Out of date");
        lookupString(this.packageName, "string", "command_error", "Command error");
        lookupString(this.packageName, "string", "usb_disconnect_msg", "USB  disconnect");
        this.openniErrorText = lookupString(this.packageName, "string", "init Openni failed, please try again", "init Openni failed, Please try again");
        return 0;
    }

    public final String getConfirmText() {
        return this.confirmText;
    }

    public final String getDeviceNotFoundText() {
        return this.deviceNotFoundText;
    }

    public final String getBehaviorText() {
        return this.behaviorText;
    }

    public final String getOpenniErrorText() {
        return this.openniErrorText;
    }

    public final String getQuitText() {
        return this.quitText;
    }

    public final String getWarningTitle() {
        return this.warningTitle;
    }

    // Resolves a resource by reflecting over the app's R class; falls back to the default on lookup failure
    private static String lookupString(String packageName, String resource_path_name, String key, String default_string) {
        Class resource = null;
        int default_int = 0;
        try {
            // For example, package "app.pkg" loads app.pkg.R, whose nested classes are named like
            // app.pkg.R$string; splitting at "$" and taking the second part gives "string", which
            // matches the requested type.
            Class[] classes = Class.forName(String.valueOf(packageName) + ".R").getClasses();
            for (int index = 0; index < classes.length; index++) {
                if (classes[index].getName().split("\\$")[1].equals(resource_path_name)) {
                    resource = classes[index];
                    break;
                }
            }
            if (resource != null) {
                // The field holds the resource id, and getInt works with the class as target
                // because R fields are static; a missing key raises NoSuchFieldException, and the
                // default is returned.
                default_int = resource.getField(key).getInt(resource);
            }
            return context.getResources().getString(default_int);
        } catch (ClassNotFoundException e) {
            return default_string;
        } catch (IllegalAccessException e2) {
            return default_string;
        } catch (IllegalArgumentException e3) {
            return default_string;
        } catch (NoSuchFieldException e4) {
            return default_string;
        }
    }
}
