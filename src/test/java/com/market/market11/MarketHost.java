package com.market.market11;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataOutput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageItemInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.market.market11.billing.PurchaseResponseForwarder;
import com.market.market11.host.DownloadsProvider;
import com.market.market11.host.MarketServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric lacks, for the start and the tests: an account with auth
 * tokens, the launcher activity the manifest names, a user's taps, and what the screen shows.
 */
public final class MarketHost {

    /** The settings store of the device: the Terms of Service the server asks for. */
    public static final String TOS_URL = "https://market-server.example/tos";

    /**
     * Namespace of the android: attributes read from the platform manifest.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private MarketHost() {
    }

    /**
     * Starts the stand-in API server with the catalogue that the system property "catalogue"
     * names, or the shipped one, and points the app at it.
     */
    public static MarketServer startServer() throws Exception {
        // A relative catalogue path resolves against the working directory of the test run.
        MarketServer server = new MarketServer(new File(System.getProperty("catalogue",
                "stubs/host/catalogue/catalogue.json"))).start();
        server.pointAppHere();
        return server;
    }

    /** How long the host waits for the app's background work, in ms. */
    public static final long PATIENCE_MS = 30000;

    /** The package installer sessions that the device has already installed. */
    private static final Set<Integer> sInstalledSessions = new HashSet<Integer>();

    /** The uid of each installed package, the packages that share another's, the next uid. */
    private static final Map<String, Integer> sUids = new HashMap<String, Integer>();
    /**
     * Maps a package to the package whose uid it takes when it is installed.
     */
    private static final Map<String, String> sSharedUids = new HashMap<String, String>();
    /**
     * Reset by setUpDevice; each package that shares no uid takes the next one.
     */
    private static int sNextUid;

    /** The package, once installed, shares the other's uid; only a test says so. */
    public static void shareUid(String packageName, String otherPackageName) {
        // Takes effect only when the package is installed after this call; a package already
        // installed keeps its uid.
        sSharedUids.put(packageName, otherPackageName);
    }

    /** Tells the package manager which installed packages have the uid. */
    private static void publishUid(int uid) {
        // Replaces the uid's package list with every package that now holds it; after a removal
        // that is the rest, possibly none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid,
                sUids.entrySet().stream().filter(entry -> entry.getValue() == uid)
                        .map(Map.Entry::getKey).toArray(String[]::new));
    }

    /**
     * Acts as the device's package installer: installs the package of each committed session
     * at the version and with the permissions the server's catalogue gives it, reports success
     * to the app and broadcasts PACKAGE_ADDED. Returns whether it installed any.
     */
    public static boolean installCommittedSessions(MarketServer server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Robolectric keeps the sessions in a private field; the loop runs over a copy so changes
        // to the map during the loop do not disturb it.
        Map<Integer, PackageInstaller.Session> sessions =
                ReflectionHelpers.getField(Shadow.extract(installer), "sessions");
        boolean installed = false;
        for (Map.Entry<Integer, PackageInstaller.Session> entry
                : new ArrayList<>(sessions.entrySet())) {
            int id = entry.getKey();
            IntentSender statusReceiver = ReflectionHelpers.getField(
                    Shadow.extract(entry.getValue()), "statusReceiver");
            // A session with no status receiver has not been committed yet and is left for a later
            // poll; this runs on every poll, so installed ids are skipped.
            if (sInstalledSessions.contains(id) || statusReceiver == null) {
                continue;
            }
            // Marked before installing, so a failure below does not install it again on the next
            // poll.
            sInstalledSessions.add(id);
            String packageName = installer.getSessionInfo(id).getAppPackageName();
            if (packageName.equals(context.getPackageName())) {
                // The app updates itself: the running package gets the new version.
                shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(packageName)
                        .versionCode = server.versionCodeOf(packageName);
            } else {
                installPackage(server, packageName);
            }
            // Success goes to the session's receiver before PACKAGE_ADDED, so the app hears its
            // own result first.
            statusReceiver.sendIntent(context, 0, new Intent().putExtra(
                    PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            broadcastPackage(Intent.ACTION_PACKAGE_ADDED, packageName);
            installed = true;
        }
        return installed;
    }

    /** Installs another app's package, as the catalogue gives it. */
    private static void installPackage(MarketServer server, String packageName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = server.versionCodeOf(packageName);
        info.requestedPermissions = server.permissionsOf(packageName);
        // Each package is signed with the bytes of its own name, so different packages have
        // different signatures.
        info.signatures = new Signature[] {new Signature(packageName.getBytes())};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A sharing package takes the other's uid if that one is installed, otherwise a new one.
        // Example: sNextUid starts at FIRST_APPLICATION_UID + 100, so the first package gets 10100
        // and the next 10101.
        Integer uid = sUids.get(sSharedUids.getOrDefault(packageName, packageName));
        info.applicationInfo.uid = uid != null ? uid : sNextUid++;
        // Recorded before publishUid so the uid's list includes this package.
        sUids.put(packageName, info.applicationInfo.uid);
        shadowOf(context.getPackageManager()).installPackage(info);
        publishUid(info.applicationInfo.uid);
        // Each package has its launcher activity, as an app on a device does.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Installs another app that uses the store's services, as the catalogue gives its package;
     * the app's receiver gets the broadcasts of the actions. Returns the app's uid.
     */
    public static int installApp(MarketServer server, String packageName,
            BroadcastReceiver receiver, String... actions) throws Exception {
        // The receiver is declared in the package manager so queries find it, and registered on
        // the context so broadcasts reach the object the test holds.
        installPackage(server, packageName);
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = receiver.getClass().getName();
        info.applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        // Exported so broadcasts from the store's package can reach another app's receiver.
        info.exported = true;
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(info);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(
                new ComponentName(packageName, info.name), filter);
        context.registerReceiver(receiver, filter);
        return info.applicationInfo.uid;
    }

    /**
     * Acts as the device's alarm service and service starter: fires the alarms the app set and
     * starts the services they and the app asked for.
     */
    public static void runAlarmsAndServices() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Fires over a copy, so an alarm scheduled while firing does not disturb the loop; it
        // waits for the next call.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        Intent service;
        // Runs until none are left, including services started by the ones run here; each is
        // created and gets one start command with start id 1.
        while ((service = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
        }
    }

    /**
     * Acts as the device's package manager for the uninstalls the app asked for: removes the
     * packages, answers the app's observers and broadcasts PACKAGE_REMOVED.
     */
    public static void completeUninstalls() {
        // The package names are copied before the callbacks run, so the loop below still has them.
        Map<String, ?> pending = ReflectionHelpers.getStaticField(ShadowPackageManager.class,
                "pendingDeleteCallbacks");
        Set<String> packages = new HashSet<String>(pending.keySet());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .doPendingUninstallCallbacks();
        for (String packageName : packages) {
            // Frees the package's uid; publishUid then lists only the packages still sharing it.
            Integer uid = sUids.remove(packageName);
            if (uid != null) {
                publishUid(uid);
            }
            broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, packageName);
        }
    }

    /** The device removes a package that the app did not ask it to, and says so. */
    public static void removePackage(String packageName) {
        // The uid stays recorded in sUids, unlike in completeUninstalls.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(
                packageName);
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, packageName);
    }

    /**
     * Acts as the device's backup transport: the app's backup agent backs up its data; returns
     * what the transport keeps.
     */
    public static List<BackupDataEntity> backUp() throws Exception {
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        // The agent gets no old state and a fresh state file, as on a first backup.
        backupAgent().onBackup(null, data, stateFile());
        return ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
    }

    /** Acts as the backup transport of a new device: hands the kept data to the app's agent. */
    public static void restore(List<BackupDataEntity> backup) throws Exception {
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : backup) {
            input.addEntity(entity);
        }
        // 1 is the app version code handed to onRestore.
        backupAgent().onRestore(input.build(), 1, stateFile());
    }

    /** The backup agent that the app's manifest names. */
    private static BackupAgent backupAgent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)
                .backupAgentName;
        return Robolectric.buildBackupAgent(Class.forName(name).asSubclass(BackupAgent.class))
                .create().get();
    }

    private static ParcelFileDescriptor stateFile() throws IOException {
        // The file is removed when the JVM exits.
        File state = File.createTempFile("backup", ".state");
        state.deleteOnExit();
        return ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Sends a package broadcast to each receiver that the manifests register for it, in turn. */
    private static void broadcastPackage(String action, String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        // The package: data lets receivers whose filters need a package scheme match.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(
                intent, 0)) {
            // Each copy names one receiver, so only that receiver gets it.
            context.sendBroadcast(new Intent(intent).setClassName(
                    receiver.activityInfo.packageName, receiver.activityInfo.name));
            // One broadcast at a time reaches a receiver, as on a device.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The user installs the app shown on the details screen: Install shows the permissions, a
     * second tap accepts them; then the device downloads and installs the package.
     */
    public static boolean installFromDetails(Activity details, MarketServer server) {
        // The same button is tapped twice; settling between lets the permissions appear before the
        // second tap accepts them.
        Button install = details.findViewById(R.id.positive_button);
        install.performClick();
        settle(details);
        install.performClick();
        // Polls the installer so the session is installed as soon as the app commits it; false if
        // none was committed within PATIENCE_MS.
        boolean installed = waitFor(() -> {
            try {
                return installCommittedSessions(server);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, PATIENCE_MS);
        settle(details);
        return installed;
    }

    /** Opens the details screen of an asset, as a market link does, once it shows the title. */
    public static Activity openDetails(String assetId, String title) {
        // setClass starts this activity directly while the market link stays as the intent's data.
        final Activity details = start(AssetInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + assetId))
                        .setClass(RuntimeEnvironment.getApplication(), AssetInfoActivity.class));
        // The wait's result is not checked; callers assert on the returned screen.
        waitFor(() -> texts(details).contains(title), PATIENCE_MS);
        settle(details);
        return details;
    }

    /**
     * Sets up a new device: its downloads provider, background data on, the account with a
     * token for each service the app asks for, and the app's signing certificate.
     */
    public static void setUpDevice() throws Exception {
        // The terms version and page URL the app reads; acceptTos waits for this URL to load.
        System.setProperty("gservices.vending_tos_version", "1");
        System.setProperty("gservices.vending_tos_url", TOS_URL);
        Context context = RuntimeEnvironment.getApplication();
        // Static state outlives a test in the same JVM, so each new device clears it.
        sInstalledSessions.clear();
        sRunning.clear();
        sUids.clear();
        sSharedUids.clear();
        // Installed packages get uids from 10100 upward.
        sNextUid = android.os.Process.FIRST_APPLICATION_UID + 100;
        Robolectric.setupContentProvider(DownloadsProvider.class, DownloadsProvider.AUTHORITY);
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // A new device: no process has accepted the Terms of Service, built its checkin or kept
        // a purchase page's forwarder yet.
        ReflectionHelpers.setStaticField(TosActivity.class, "sAlreadyAccepted", false);
        ReflectionHelpers.setStaticField(CheckinUpdater.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PurchaseResponseForwarder.class, "sClassToInstance",
                new HashMap<>());
        // An activity group launches its children through the activity thread, which needs the
        // system context that Robolectric leaves unset.
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
                RuntimeEnvironment.getApplication().getBaseContext());
        // The package manager's binder is wrapped: getSdkSandboxPackageName answers an empty name,
        // and every other call goes to the object it replaces.
        final Object packageManager = ReflectionHelpers.getField(context.getPackageManager(),
                "mPM");
        ReflectionHelpers.setField(context.getPackageManager(), "mPM",
                java.lang.reflect.Proxy.newProxyInstance(MarketHost.class.getClassLoader(),
                        new Class<?>[] {android.content.pm.IPackageManager.class},
                        (proxy, method, args) -> "getSdkSandboxPackageName".equals(
                                method.getName()) ? "" : method.invoke(packageManager, args)));
        // A fixed ANDROID_ID, so the app reads the same device id in every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                "device-1");
        // Done before any install, so permission lookups find labels and groups.
        definePlatformPermissions();
        // The device's package installer is there before the app's threads ask for it; made by
        // two threads at once, each would keep its own sessions.
        context.getPackageManager().getPackageInstaller();
        // Only receivers registered by now are changed; ones registered later keep Robolectric's
        // action-only matching.
        deliverAsDevice();
        // The device signs every installed package, this one too.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).signatures = new Signature[] {new Signature("0a0b0c")};
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account("user@example.com", "com.google");
        shadowOf(accountManager).addAccount(account);
        // The account has both features, so a lookup by either one finds it.
        shadowOf(accountManager).setFeatures(account,
                new String[] {"legacy_hosted_or_google", "legacy_google"});
        // One token per service, so a request for any service the app uses finds one.
        for (BaseActivity.AuthService service : BaseActivity.AuthService.values()) {
            accountManager.setAuthToken(account, service.getServiceName(),
                    "token-" + service.getServiceName());
        }
    }

    /**
     * Delivers broadcasts to the app's receivers as a device does: each receiver matches with its
     * manifest filter, data included; an intent naming a component reaches that receiver alone,
     * and a receiver that filters by category gets only the categories it has. Robolectric
     * matches actions alone.
     */
    private static void deliverAsDevice() {
        Context context = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers()) {
            List<IntentFilter> filters = shadowOf(context.getPackageManager())
                    .getIntentFiltersForReceiver(new ComponentName(context,
                            wrapper.broadcastReceiver.getClass()));
            // Only the first manifest filter replaces the registered one; categories are checked
            // against all filters by DeviceReceiver.
            if (!filters.isEmpty()) {
                wrapper.intentFilter = filters.get(0);
            }
            // Only receivers whose filters name categories are wrapped; the others get every
            // intent that matches the filter.
            if (filters.stream().anyMatch(filter -> filter.countCategories() > 0)) {
                wrapper.broadcastReceiver = new DeviceReceiver(wrapper.broadcastReceiver,
                        filters);
            }
        }
    }

    /** A receiver as the device delivers to it. */
    private static final class DeviceReceiver extends BroadcastReceiver {
        private final BroadcastReceiver mReceiver;
        private final List<IntentFilter> mFilters;

        DeviceReceiver(BroadcastReceiver receiver, List<IntentFilter> filters) {
            mReceiver = receiver;
            mFilters = filters;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ComponentName component = intent.getComponent();
            // An intent naming a component reaches only that receiver class; otherwise some filter
            // must accept all the intent's categories, and matchCategories returns null on a
            // match.
            if (component != null ? component.getClassName().equals(
                    mReceiver.getClass().getName()) : mFilters.stream().anyMatch(
                            filter -> filter.matchCategories(intent.getCategories()) == null)) {
                // The inner receiver shares this broadcast's pending result, so goAsync works on
                // it.
                mReceiver.setPendingResult(getPendingResult());
                mReceiver.onReceive(context, intent);
                // A receiver that went asynchronous finishes the broadcast itself.
                setPendingResult(mReceiver.getPendingResult());
            }
        }
    }

    /** The device gets a SIM of the operator and its mobile network, when a test says so. */
    public static void giveSim(String simOperator) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimOperator(simOperator);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Defines the platform's permissions and permission groups, as its own manifest does. */
    private static void definePlatformPermissions() throws Exception {
        Resources system = Resources.getSystem();
        ShadowPackageManager packageManager = shadowOf(
                RuntimeEnvironment.getApplication().getPackageManager());
        XmlResourceParser manifest = system.getAssets().openXmlResourceParser(
                "AndroidManifest.xml");
        // Walks every tag of the platform manifest; only permission and permission-group start
        // tags are used.
        while (manifest.next() != XmlResourceParser.END_DOCUMENT) {
            boolean permission = "permission".equals(manifest.getName());
            if (manifest.getEventType() != XmlResourceParser.START_TAG
                    || !permission && !"permission-group".equals(manifest.getName())) {
                continue;
            }
            PermissionInfo info = new PermissionInfo();
            PermissionGroupInfo group = new PermissionGroupInfo();
            // Only the object that matches the tag is filled and added; the other is dropped.
            PackageItemInfo item = permission ? info : group;
            item.packageName = "android";
            item.name = manifest.getAttributeValue(ANDROID_NS, "name");
            // 0 means the label is not a resource; it is then left null.
            int label = manifest.getAttributeResourceValue(ANDROID_NS, "label", 0);
            item.nonLocalizedLabel = label == 0 ? null : system.getText(label);
            int description = manifest.getAttributeResourceValue(ANDROID_NS, "description", 0);
            CharSequence descriptionText = description == 0 ? null : system.getText(description);
            if (permission) {
                info.group = manifest.getAttributeValue(ANDROID_NS, "permissionGroup");
                // A permission with no protectionLevel counts as normal.
                info.protectionLevel = manifest.getAttributeIntValue(ANDROID_NS,
                        "protectionLevel", PermissionInfo.PROTECTION_NORMAL);
                info.nonLocalizedDescription = descriptionText;
                packageManager.addPermissionInfo(info);
            } else {
                group.nonLocalizedDescription = descriptionText;
                packageManager.addPermissionGroupInfo(group);
            }
        }
        manifest.close();
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // The first activity in this package answering MAIN with LAUNCHER;
        // IndexOutOfBoundsException if the manifest declares none.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        Activity activity = start(launcher, main.setClassName(context, launcher.getName()));
        settle(activity);
        return activity;
    }

    /** Starts an activity as the system would for the intent. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Recorded so settle can destroy it once it finishes.
        sRunning.add(controller);
        // setup runs create, start, postCreate, resume and visible, so the screen is shown when
        // returned.
        return controller.setup().get();
    }

    /** The activities started and not yet destroyed. */
    private static final List<ActivityController<?>> sRunning =
            new ArrayList<ActivityController<?>>();

    /** Starts the activity that the given one started last, as the system would. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        // Takes the next started activity; throws NullPointerException when nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An implicit intent is resolved through the package manager to its activity class.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : from.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Activity next = start(type, intent);
        settle(next);
        return next;
    }

    /** Lets the app's background work and the main looper run until they are quiet. */
    public static void settle(Activity activity) {
        // The condition never holds, so this always runs the main looper for the full 1500 ms.
        waitFor(() -> false, 1500);
        // The system stops and destroys the activities that finished.
        for (ActivityController<?> controller : new ArrayList<>(sRunning)) {
            // The loop runs over a copy because finished controllers are removed from sRunning
            // inside it.
            if (controller.get().isFinishing()) {
                sRunning.remove(controller);
                // Paused, stopped and then destroyed, in the order the system uses for a finishing
                // activity.
                controller.pause().stop().destroy();
            }
        }
    }

    /** Runs the main looper until the condition holds or the time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Idles the main looper about every 20 ms; background threads run during the sleeps.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Keeps the interrupt set and gives up at once.
                return false;
            }
        }
        // One last check after the time is up, so a condition met during the last sleep still
        // counts.
        return condition.getAsBoolean();
    }

    /**
     * The Terms of Service screen that the activity opened loads its page, the user accepts it,
     * and the activity gets the result; returns the screen that the activity then starts.
     */
    public static Activity acceptTos(Activity from) throws ClassNotFoundException {
        ShadowActivity.IntentForResult forResult =
                shadowOf(from).peekNextStartedActivityForResult();
        Activity tos = follow(from);
        WebView page = tos.findViewById(R.id.tos_content);
        // Once the screen has asked the web view for the terms URL, the page's finish is called by
        // hand, as Robolectric loads no page.
        waitFor(() -> TOS_URL.equals(shadowOf(page).getLastLoadedUrl()), PATIENCE_MS);
        shadowOf(page).getWebViewClient().onPageFinished(page, TOS_URL);
        Button accept = tos.findViewById(R.id.accept);
        accept.performClick();
        // The result goes back under the request code of the peeked intent.
        shadowOf(from).receiveResult(forResult.intent, shadowOf(tos).getResultCode(),
                shadowOf(tos).getResultIntent());
        // The activity starts its next screen on the result; follow starts that screen.
        return follow(from);
    }

    /** The texts of the visible views of the screen, in order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of the visible views of a dialog, in order. */
    public static List<String> textsOf(Dialog dialog) {
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects a zero width or height, as a view has before
        // layout.
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the parent directories if they are missing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
