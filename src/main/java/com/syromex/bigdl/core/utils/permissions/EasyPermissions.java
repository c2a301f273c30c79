package com.syromex.bigdl.core.utils.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.syromex.bigdl.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Runtime permission helper for activities and support fragments. Results come back through the
 * host's onRequestPermissionsResult, which BaseActivity and BaseFragment forward here.
 */
public final class EasyPermissions {

    /**
     * Implemented by screens that react to the result of a request they made.
     */
    public interface PermissionCallbacks {

        /**
         * Called with the permissions granted in this result, even when others were denied.
         */
        void onPermissionsGranted(int requestCode, List<String> perms);

        /**
         * Called with the permissions denied in this result, or all requested ones when the
         * rationale dialog was cancelled.
         */
        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    private EasyPermissions() { }

    /**
     * True only when every permission is held. Before Android M the manifest grants them, and
     * checkSelfPermission reports that.
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions. The rationale is shown first only when the system says the user
     * already refused once; a null rationale always goes straight to the system dialog, for
     * callers that explain the request themselves.
     *
     * @param host an Activity or a support Fragment; the result arrives in its
     *             onRequestPermissionsResult
     */
    public static void requestPermissions(@NonNull final Object host, @Nullable String rationale,
                                          final int requestCode, @NonNull final String... perms) {
        checkHost(host);
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale = showRationale || shouldShowRationale(host, perm);
        }

        if (!showRationale || TextUtils.isEmpty(rationale)) {
            executeRequest(host, requestCode, perms);
            return;
        }

        new AlertDialog.Builder(getContext(host), R.style.AppCompatAlertDialogStyle)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executeRequest(host, requestCode, perms);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the explanation counts as a denial of the whole request, so
                        // the screen can drop whatever it was waiting to do.
                        if (host instanceof PermissionCallbacks) {
                            ((PermissionCallbacks) host).onPermissionsDenied(requestCode, Arrays.asList(perms));
                        }
                    }
                })
                // Only the buttons close it, so the screen always hears one of the two outcomes.
                .setCancelable(false)
                .show();
    }

    /**
     * Splits the result into granted and denied lists and reports them to every receiver that
     * implements {@link PermissionCallbacks}. When nothing was denied, the receivers' methods
     * annotated with {@link AfterPermissionGranted} for this request code run as well.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A cancelled request arrives with empty arrays; a missing result counts as denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
                if (!granted.isEmpty()) {
                    callbacks.onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    callbacks.onPermissionsDenied(requestCode, denied);
                }
            }
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    /**
     * Meant for onPermissionsDenied: after a denial, the system stops offering the rationale only
     * when "don't ask again" was chosen, so its dialog will not appear any more and the user has
     * to go to the app settings.
     */
    public static boolean somePermissionPermanentlyDenied(@NonNull Object host, @NonNull List<String> perms) {
        checkHost(host);
        for (String perm : perms) {
            if (!shouldShowRationale(host, perm)) {
                return true;
            }
        }
        return false;
    }

    private static void checkHost(Object host) {
        if (!(host instanceof Activity) && !(host instanceof Fragment)) {
            throw new IllegalArgumentException("Host must be an Activity or a support Fragment: " + host);
        }
    }

    private static boolean shouldShowRationale(Object host, String perm) {
        if (host instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) host, perm);
        }
        return ((Fragment) host).shouldShowRequestPermissionRationale(perm);
    }

    private static void executeRequest(Object host, int requestCode, String[] perms) {
        // A fragment asks through itself so that the result is delivered to the fragment, not
        // only to its activity.
        if (host instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        } else {
            ((Fragment) host).requestPermissions(perms, requestCode);
        }
    }

    private static Context getContext(Object host) {
        if (host instanceof Activity) {
            return (Context) host;
        }
        return ((Fragment) host).getActivity();
    }

    /**
     * Walks up from the receiver's class because AndroidAnnotations hands over the generated
     * Foo_ subclass, while the annotation sits on the method of Foo. Only no-argument methods
     * qualify; invoke dispatches to any override in the subclass.
     */
    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        Class<?> clazz = receiver.getClass();
        while (clazz != null && !isFrameworkClass(clazz)) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation == null || annotation.value() != requestCode) {
                    continue;
                }
                if (method.getParameterTypes().length > 0) {
                    throw new IllegalStateException("@AfterPermissionGranted method must take no arguments: " + method);
                }
                try {
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                    }
                    method.invoke(receiver);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot run " + method, e);
                } catch (InvocationTargetException e) {
                    // The screen's own failure surfaces as if it had called the method itself.
                    Timber.e(e.getCause(), "%s failed", method);
                    throw new RuntimeException(e.getCause());
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    private static boolean isFrameworkClass(Class<?> clazz) {
        String name = clazz.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }
}
