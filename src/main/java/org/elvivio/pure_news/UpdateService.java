package org.elvivio.pure_news;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.Utils.UtilsSdkVersion;
import org.elvivio.pure_news.Scrollable.ScrollableListViewManager;
import org.elvivio.pure_news.prefs.PrefsMain;
import org.elvivio.pure_news.widgets_sizes.NewsList4x1AppWidget;
import org.elvivio.pure_news.widgets_sizes.NewsList4x2AppWidget;
import org.elvivio.pure_news.widgets_sizes.NewsList4x3AppWidget;
import org.elvivio.pure_news.widgets_sizes.NewsList4x4AppWidget;
import org.elvivio.pure_news.widgets_sizes.NewsList5x5AppWidget;

/**
 * <h4>Intefaces utilisateurs</h4>
 * Cette classe va recevoir des demande de mise a jour via les methodes onStart().<br>
 * Les intents de ces differents appels devrons respecter certaines exigences.
 * 
 * <br><br><h4>Actions</h4>
 * 
 * Le param 'action' du intent precise le type d'action a effectuer.<br>
 * Exemple "intent.setAction(UpdateService.ACTION_UPDATE_ALL);"<br>
 * 
 * <br>Action supportées :<br>
 * <ul>
 * <li>UpdateService.ACTION_UPDATE_ALL        : met a jour tous les widgets.</li>
 * <li>UpdateService.ACTION_FULL_REBUILD      : reotaillage complet des widgets (bien mais assez lourd).</li>
 * <li>UpdateService.ACTION_APP_UPDATE        : a appeler apres un mise a jour de l'aplication.</li>
 * <li>null                                   : programme des mises a jour differees.</li>
 * 
 * </ul>
 * 
 * 
 * <br><br><h4>Options</h4>
 * Les informations complementaires pour les demandes de mise a jour sont passes dans le champs 'data' du Intent.<br>
 * Il s'agit de l'ID du widget a mettre a jour.<br>
 * Exemple "intent.setData(Uri.parse(Integer.toString(id)));"<br>
 */
public class UpdateService extends Service implements Runnable
{
    private static final String TAG = "PNeUpdateService";

    /** Si true, activation des log */
    private static final boolean LOGD = true;
    
    
    /**
     * Action demandant au systeme de tout rafraichir.
     */
    public static final String ACTION_UPDATE_ALL        = "org.elvivio.pure_news.UPDATE_ALL";
    /**
     * Action demandant la reconstruction (liste scrollable et widgets) puis le rechargement des flux.
     */
    public static final String ACTION_FULL_REBUILD      = "org.elvivio.pure_news.ACTION_FULL_REBUILD";
    /**
     * Action demandant le redessin complet des widgets suite a une mise a jour du software.
     */
    public static final String ACTION_APP_UPDATE        = "org.elvivio.pure_news.ACTION_APP_UPDATE";

    /**
     * Action lors de la fin d'une reconfiguration.
     */
    public static final String ACTION_CONFIGURATION_END = "org.elvivio.pure_news.ACTION_CONFIGURATION_END";
    
    /**
     * Action special appelé lors d'un update du content provider.
     */
    public static final String ACTION_DATABASE_CHANGE   = "org.elvivio.pure_news.DATABASE_CHANGE";
    /** 
     * Action reactivant le service si il a ete tue par le systteme
     */
    public static final String ACTION_RESTART           = "org.elvivio.pure_news.ACTION_RESTART";

    static Queue<PendingCommand> sPendingCommandsQueue = null;
    
    private static boolean mIsUpdateServiceFirstStart = false;
    
    
    public static final int SERVICE_FOREGROUND_NOTIFICATION_ID = 10000;

    private NotificationManager mNotifManager;
    
    /** Nombre de minute avant le redemarage du thread de mise à jour en cas de plantage du service */
    private static final int NB_MINUTES_RESTART = 10;

    public static class PendingCommand
    {
        public eCommand     eCommand;
        public eCommandStatus eCommandStatus;

        public int[]        widgetIdList;
        public boolean      showToastDuringRebuild = false;
        eScrollableRefreshType scrollableRefreshType = eScrollableRefreshType.NONE;

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            
            sb.append(eCommand);
            
            if(widgetIdList != null) {
                sb.append( " / " );
                for(int i: widgetIdList)
                    sb.append(i + ", " );
            }
            
            return sb.toString();
        }
    }

    enum eScrollableRefreshType
    {
        NONE,
        CREATE,
        DESTROY_AND_RECREATE,
    }

    /** Command type */
    enum eCommand
    {
        REFRESH_FEEDS_FROM_WEB,                      // call rss updateService
        REDRAW_WIDGET_AND_REGENERATE_BACKGROUND,     // update view and background
        REDRAW_WIDGET                                // updates views only
    }

    enum eCommandStatus
    {
        PENDING,
        PROCESSING
    }

    enum eThreadStatus
    {
        NOT_STARTED,
        IN_PROGRESS,
        ENDED
    }
    
    /**
     *  Indique si une commande est en attente dans la pile (renvoie toujours false).<br>
     * @return false
     */
    public static boolean isUpdateInPendingCommandsQueue(){

        synchronized(sLock)
        {
            if(sPendingCommandsQueue == null) {
                if( LOGD ) Log.d( TAG, "BUILD_MEM_MSG_LIST eCommand NOT in queue (step 1)" );
                return false;
            }
            if(sPendingCommandsQueue.isEmpty()) {
                if( LOGD ) Log.d( TAG, "BUILD_MEM_MSG_LIST eCommand NOT in queue (step 2)" );
                return false;
            }

            PendingCommand commands[] = sPendingCommandsQueue.toArray(new PendingCommand[0]);
            if(commands.length == 0) {
                if( LOGD ) Log.d( TAG, "BUILD_MEM_MSG_LIST eCommand NOT in queue (step 3)" );
                return false;        
            }
            if( LOGD ) Log.d( TAG, "BUILD_MEM_MSG_LIST eCommand NOT in queue (step 4)" );
            return false;
        }
    }
    
    /*
     * Fonctionalite de gestion de l'executable en arriere plan
     */
    
    /** Flag pour savoir si le thread de mise à jour se lance */
    private static boolean sThreadRunning = false;

    /** Evite les problemes de synchronisation lors des ajouts/supressions de commandes */
    private static Object sLock = new Object();
    
    private static boolean updateInProgress = false;

    private static int version = 0;
    
    private Handler toastMessage;
    
    private static final String EXTRA_TOAST_MESSAGE = "EXTRA_TOAST_MESSAGE";
    
    public static final String EXTRA_ACTION_SHOW_TOAST_DURING_REFRESH = "org.elvivio.pure_news.EXTRA_ACTION_NOTIFY_IF_NEW";
    
    
    // ---------------------------------------------
    
    static private Context mCtx = null;
    
    /**
     * La liste des widgets a gerer
     */
    private static Class<?>[] widgetClassList = { NewsList4x1AppWidget.class,
                                                  NewsList4x2AppWidget.class,
                                                  NewsList4x3AppWidget.class,
                                                  NewsList4x4AppWidget.class,
                                                  NewsList5x5AppWidget.class,
                                                 };
    /**
     * Permet de retrouber (depuis l'exterieur du service) la liste des widgets gérés.<br>
     * @return la liste des classes de widgets.
     */
    public static Class<?>[] getWidgetClassList(){
        return widgetClassList;
    }
    
    private PrefsMain mPrefs;
    
    private static ImageManager mImageManager;
    
    public static ImageManager getImageManager(Context ctx)
    {
        if(mImageManager == null)
            mImageManager = new ImageManager(ctx, false);
        
        return mImageManager;
    }
    
    /**
     * Requete la mise à jour de la liste des widgets.<br>
     * @param widgetIdList Liste d'ID de widgets.
     */
    public static void requestWidgetsUpdate(int[] widgetIdList){
        PendingCommand pendingCommand = new PendingCommand();
        pendingCommand.eCommand = eCommand.REDRAW_WIDGET;
        pendingCommand.widgetIdList = widgetIdList;
        queuePendingCommand(pendingCommand);
    }
    
    /**
     * Returns one of the inputs unchanged when the other is empty, otherwise a new array with A
     * followed by B; e.g. {3} and {5,7} give {3,5,7}.
     */
    private static int[] concat(int[] A, int[] B) {
        int aLen = A.length;
        int bLen = B.length;

        if(aLen == 0) {
            if(bLen == 0)
                return B;
            else {
                return B;
            }
        }
        else {
            if(bLen == 0) {
               return A;
            } else {
                @SuppressWarnings("unchecked")
                int[] C = (int[])Array.newInstance(A.getClass().getComponentType(), aLen+bLen);
                System.arraycopy(A, 0, C, 0, aLen);
                System.arraycopy(B, 0, C, aLen, bLen);
                return C;
            }
        }
    }
    
    /**
     * Recupere la liste des ID des widgets géré par le software.
     * @param c
     * @return la liste des ID de widgets.
     */
    public static int[] getWidgetIdList(Context c) {
        
        int[] listWidgetId = new int[0];
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);

        // IDs are collected per provider class in widgetClassList order; the result is an empty
        // array when no widget is placed.
        for (Class<?> listWidgetClass: widgetClassList)
        {
            int[] appWidgetId_array = appWidgetManager.getAppWidgetIds(new ComponentName(c, listWidgetClass));
            listWidgetId = concat(listWidgetId, appWidgetId_array);
        }
        
        return listWidgetId;
    }
    
    /**
     * Methode a appeler pour savoir si il y a des commandes de mise à jour a encore traité.<br>
     * @return True si il y a encore des commandes dans la pile.
     */
    private static boolean hasMorePendingCommands(){
        boolean ret = false;
        synchronized(sLock)
        {
            // Not null-checked: sPendingCommandsQueue must have been created by onCreate or
            // queuePendingCommand before the thread runs.
            if(!sPendingCommandsQueue.isEmpty())
                ret = true;

            if(ret == false)
                sThreadRunning = false;
        }
        return ret;
    }

    /**
     * Recupere la prochaine commande de mise a jour a traiter.
     * @return La prochaine commande ou null si il n'y en a pas.
     */
    private static PendingCommand getNextPendingCommand(){
        PendingCommand command = null;
        synchronized(sLock)
        {
            /*
             * queue.element() lance une exception si la pile est vide (pas peek)
             */
            if(sPendingCommandsQueue.peek() == null)
                return null;
            
            command = sPendingCommandsQueue.element();
        }
        
        return command;
    }
    
    /**
     * Permet de supprimer un element de la pile des pendingCommands
     * @return une reference sur l'element supprime ou null si il n'y a pas d'elements
     */
    private static PendingCommand removeHeadPendingCommand(){
        PendingCommand command = null;
        synchronized(sLock)
        {
            /*
             * queue.remove() lance une exception si la pile est vide (pas peek)
             */
            if(sPendingCommandsQueue.peek() == null)
                return null;
            
            command = sPendingCommandsQueue.remove();
        }
        
        return command;
    }


    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        if(LOGD) Log.d(TAG, "onCreate");
        mCtx = this.getApplicationContext();
        mNotifManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        if(sPendingCommandsQueue == null)
            sPendingCommandsQueue = new LinkedList<PendingCommand>();
            
        mPrefs = new PrefsMain(this);
        
        getApiLevel();
        
        try {
            int versionCodeBeforeUpdate = mPrefs.getLastAppCodeVersion();
            int versionCodeCurrent = this.getApplication().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;

            
            // A different stored version code, including the first run after install, triggers the
            // upgrade hook, saves the new code, clears the launcher cache and sends
            // ACTION_APP_UPDATE to redraw all widgets.
            if(versionCodeBeforeUpdate != versionCodeCurrent) {
                // custom upgrade management
                onVersionUpgrade(versionCodeBeforeUpdate, versionCodeCurrent);
                // store the last version call
                mPrefs.setLastAppCodeVersion(versionCodeCurrent);
                mPrefs.commit();
                
                ScrollableListViewManager.clearLauncherCache(this);
                
                Intent intent = new Intent(this, UpdateService.class );
                intent.setAction(ACTION_APP_UPDATE);
                
                startService(intent);    
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
 
    }
    
    /**
     * Appellé lors d'une mise a jour de version.
     * @param oldVersion Version detecte par le prefs data.
     * @param newVersion La version nouvllement installe.
     */
    public void onVersionUpgrade(int oldVersion, int newVersion){
        if(LOGD) Log.d(TAG, "onVersionUpgrade " + newVersion);
    }
    
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if( LOGD ) Log.d( TAG, "onDestroy" );
        
            sServiceThreadStatus = eThreadStatus.ENDED;
            sThreadRunning     = false;
            // The same reset as ACTION_RESTART: status ENDED and a new lock, so the next onStart
            // can start a processing thread even if the old one never finished.
            sLock = new Object();
    }

    public static int sApiLevel = -1;
    
    /**
     * Recupere le level d'api de cet appareil.
     * @return le level de l'api.
     */
    public static int getApiLevel()
    {
        // Computed once and cached; 2 is kept if the SDK string can't be parsed.
        if(sApiLevel < 0){
            sApiLevel = 2;
            
            try{
                sApiLevel = Integer.parseInt( Build.VERSION.SDK );
            }catch (Exception e){
                e.printStackTrace();
            }
            
            if( LOGD ) Log.d( TAG, "apiLevel = " + sApiLevel );

            if( LOGD ) Log.d( TAG, "MODEL = " + Build.MODEL );
            if( LOGD ) Log.d( TAG, "DEVICE = " + Build.DEVICE );
        }
        
        return sApiLevel;
    }
    
    /**
     * Permet de s assurer du status d'execution de l'update.
     * @return True si l'update (service) est execute.
     */
    public static boolean isUpdateInProgress(){
        return updateInProgress;
    }
    
    /**
     * Programme une mise a jour du systeme une fois que le delai c'est ecoule.
     * @param c Le context.
     * @param intent L'intent a envoyer au service.
     * @param delayInSec Le delais (en secondes).
     */
    public static void armTimerForDelayedUpdate(Context c, Intent intent, int delayInSec){
        
        // Generate an Intent pointing to the service.
        final long startTime = System.currentTimeMillis();
        // The caller's intent is changed in place: its target class is set to this service.
        Intent service = intent;
        service.setClass(c, org.elvivio.pure_news.UpdateService.class);
        // Request code 0 and flags 0: an intent equal in action, data and class to an earlier one
        // reuses its PendingIntent, so cancel() below replaces an earlier alarm for the same
        // request.
        PendingIntent pendingIntent = PendingIntent.getService(c, 0, service, 0);

        // arm an alarm
        final AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // delayInSec is widened to long milliseconds; e.g. 15 s gives startTime + 15000.
        // RTC_WAKEUP wakes the device when the time comes.
        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime + (delayInSec * 1000L), pendingIntent);
        
        int id = 0;
        if(intent.getData() != null){
            try{
                id = Integer.parseInt(intent.getData().getLastPathSegment());
            }catch(Exception e){
                /*null*/
            }
        }

        if(LOGD) Log.d(TAG, "armTimerForDelayedUpdate >>> update programmed in " + delayInSec + " sec (widget = " + id + ")");
    }

    
    
    /**
     * De-reveil le service UpdateService pour realiser une mise a jour des donnees (RSS entre autres).
     * @param c le context.
     * @param id l'id du widget a reveiller.
     * @param action le type de demande.
     */
    public static void wakeup(Context c, Uri id, String action){
        
        Intent intent = new Intent(c, UpdateService.class);
        intent.setAction(action);
        intent.setData(id);

        c.startService(intent);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart( Intent intent, int startId )
    {
        super.onStart( intent, startId );       
        if(LOGD) Log.d(TAG, "onStart");
        boolean shouldStartThread = true;
        
        // A restarted service may be delivered a null intent; an empty intent is then handled like
        // the no-action case.
        if( intent == null )
            intent = new Intent();
                        
        //recover version
        if( version == 0 )
        {
            try
            {
                version = this.getApplication().getPackageManager().getPackageInfo( getApplicationContext().getPackageName(), 0 ).versionCode;
            }
            catch( PackageManager.NameNotFoundException e ){ /*null*/ }
        }    
        Log.d(TAG, ">>> Pure news (" + version + ") <<<");
        
        // The Handler is created on the thread running onStart, so toast messages posted to it are
        // shown on that thread and not on the processing thread.
        toastMessage = new Handler(){
            @Override
            public void handleMessage (Message msg){
                Bundle b = msg.getData();
                String text = b.getString(EXTRA_TOAST_MESSAGE);
                
                Toast.makeText(UpdateService.this, text, Toast.LENGTH_LONG).show();
            }
        };

        // The widget ID comes from the last path segment of the intent data, for example data "42"
        // gives 42; anything unparsable keeps -1.
        int widgetId = -1;
        
        if(intent.getData() != null) {
            try{
                widgetId = Integer.parseInt(intent.getData().getLastPathSegment());
            }catch(Exception e){
                Log.d(TAG, "invalid widget ID : " + intent.getData() + " / action = " + intent.getAction());
            }
        }
        else{
            Log.d(TAG, "unknow widget ID / action = " + intent.getAction());
        }
        
        Uri uri = null;
        int reqMessageNumber = 0;
        int msgCount = 0;
        // Only positive IDs are looked up; -1 means the data URI was missing or not a number.
        if( widgetId > 0 ) {
            Cursor c = null;
            try{
                uri   = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
                c = this.getContentResolver().query( uri, null, null, null, null );
                
                if( c!=null)
                    if( c.moveToNext() ) {
                        reqMessageNumber = c.getInt(c.getColumnIndex("scroll_position"));
                    }
            }catch (Exception e){
                e.printStackTrace();
            }
            finally{
                if(c!=null)
                    c.close();
            }
        }

        // case 0 : no action, first start or reconfiguration
        if(intent.getAction() == null){
            Log.d(TAG, "NO ACTION, should be first start or reconfiguration");
            
            mIsUpdateServiceFirstStart = true;
            
            shouldStartThread = false;

            // Both calls use PendingIntent request code 0 with intents differing by action, so
            // they are separate alarms; a second call with the same action replaces the first.
            armTimerForDelayedUpdate(this, new Intent(ACTION_UPDATE_ALL), 5);
            armTimerForDelayedUpdate(this, new Intent(ACTION_FULL_REBUILD), 15);
        }

        // case 1 : Actualisation
        else if( ACTION_UPDATE_ALL.equals( intent.getAction() ) ) {
            if(LOGD) Log.d( TAG, "Requested UPDATE_ALL action" );
            
            PendingCommand pendingCommand = new PendingCommand();
            pendingCommand.eCommand = eCommand.REDRAW_WIDGET;
            
            if(widgetId > 0){
                pendingCommand.widgetIdList = new int[]{widgetId};
            }else {
                pendingCommand.widgetIdList = getWidgetIdList(this);
            }
            
            if(intent.getExtras() != null)
            if(intent.getExtras().getBoolean(EXTRA_ACTION_SHOW_TOAST_DURING_REFRESH, false)){
                pendingCommand.showToastDuringRebuild = true;
                if(LOGD) Log.d( TAG, "will notify is new message" );
            }
                
            queuePendingCommand(pendingCommand);
        }

        // case 2 : Actualisation
        else if( ACTION_DATABASE_CHANGE.equals( intent.getAction() ) ) {
            if(LOGD) Log.d( TAG, "Requested ACTION_DATABASE_CHANGE action" );
            
            PendingCommand pendingCommand = new PendingCommand();
            pendingCommand.eCommand = eCommand.REDRAW_WIDGET;
            pendingCommand.widgetIdList = getWidgetIdList(this);
            
            if(intent.getExtras() != null)
            if(intent.getExtras().getBoolean(EXTRA_ACTION_SHOW_TOAST_DURING_REFRESH, false)){
                pendingCommand.showToastDuringRebuild = true;
                if(LOGD) Log.d( TAG, "will notify is new message" );
            }
            
            queuePendingCommand(pendingCommand);
        }

        // case 3 : reconstruction complete
        else if( ACTION_FULL_REBUILD.equals( intent.getAction() ) ) {
            if(LOGD) Log.d( TAG, "Requested ACTION_FULL_REBUILD action" );
           
            PendingCommand pendingCommand1 = new PendingCommand();
            pendingCommand1.eCommand = eCommand.REDRAW_WIDGET;
            if(widgetId > 0){
                pendingCommand1.widgetIdList = new int[]{widgetId};
            }else {
                pendingCommand1.widgetIdList = getWidgetIdList(this);
            }
            
            pendingCommand1.scrollableRefreshType = eScrollableRefreshType.CREATE;
            
            queuePendingCommand(pendingCommand1);
            
            PendingCommand pendingCommand2 = new PendingCommand();
            pendingCommand2.eCommand = eCommand.REFRESH_FEEDS_FROM_WEB;

            if(widgetId > 0){
                pendingCommand2.widgetIdList = new int[]{widgetId};
            }else {
                pendingCommand2.widgetIdList = getWidgetIdList(this);
            }
            
            queuePendingCommand(pendingCommand2);
        }

        // end of a widget configuration
        else if(ACTION_CONFIGURATION_END.equals(intent.getAction())){
            reqMessageNumber = 0;
            
            if(LOGD) Log.d( TAG, "ACTION_CONFIGURATION_END / appWidgetId " + widgetId + " / messageNumber = " + reqMessageNumber + " / msgCount = " + msgCount);
            
            mIsUpdateServiceFirstStart = true;
            
            PendingCommand pendingCommand = new PendingCommand();
            pendingCommand.eCommand = eCommand.REDRAW_WIDGET_AND_REGENERATE_BACKGROUND;
            pendingCommand.scrollableRefreshType = eScrollableRefreshType.DESTROY_AND_RECREATE;
            pendingCommand.widgetIdList = new int[]{widgetId};
            
            queuePendingCommand(pendingCommand);

            PendingCommand pendingCommand2 = new PendingCommand();
            pendingCommand2.eCommand = eCommand.REFRESH_FEEDS_FROM_WEB;
            pendingCommand2.widgetIdList = new int[]{widgetId};
            
            queuePendingCommand(pendingCommand2);
        }

        // case 4 : updated
        else if( ACTION_APP_UPDATE.equals( intent.getAction() ) ) {
            reqMessageNumber = 0;
            if(LOGD) Log.d( TAG, "ACTION_APP_UPDATE action" );
            
            PendingCommand pendingCommand = new PendingCommand();
            pendingCommand.eCommand = eCommand.REDRAW_WIDGET_AND_REGENERATE_BACKGROUND;
            pendingCommand.scrollableRefreshType = eScrollableRefreshType.DESTROY_AND_RECREATE;
            pendingCommand.widgetIdList = getWidgetIdList(this);
            
            queuePendingCommand(pendingCommand);
        }
        
        // case 5 : service restart
        else if( ACTION_RESTART.equals( intent.getAction() ) ) {
            if(LOGD) Log.d( TAG, "ACTION_RESTART action (" + intent.getAction() + ")" );
            
            // Only when no processing thread is at work (a long command arms this alarm too): a
            // second thread would handle the same head command and drop the next one.
            if( sServiceThreadStatus != eThreadStatus.IN_PROGRESS )
            {
                sServiceThreadStatus = eThreadStatus.ENDED;
                sThreadRunning     = false;
                // A new lock object replaces the old one, so a thread still holding or waiting on
                // the old lock no longer excludes code that synchronizes on the new one.
                sLock = new Object();
            }

            // rearm the timer    
            armTimerForDelayedUpdate(this, new Intent(ACTION_UPDATE_ALL), 5);
        }
        
        else{
            if(LOGD) Log.d( TAG, "unknow action (" + intent.getAction() + ")" );
            mIsUpdateServiceFirstStart = true;
            
            PendingCommand pendingCommand = new PendingCommand();
            pendingCommand.eCommand = eCommand.REDRAW_WIDGET;
            pendingCommand.widgetIdList = new int[]{widgetId};
            pendingCommand.scrollableRefreshType = eScrollableRefreshType.DESTROY_AND_RECREATE;
            
            queuePendingCommand(pendingCommand);
        }
        
        // save the message index
        if( widgetId > 0 )
        {
            if(LOGD) Log.d( TAG, "new reqMessageNumber = " + reqMessageNumber + " / msgCount = " + msgCount);
            ContentValues values = new ContentValues();
            values.put("scroll_position", reqMessageNumber);
            this.getContentResolver().update(uri, values, null, null);
        }
        
        // run thread
        synchronized(sLock)
        {
            if(LOGD) Log.d( TAG, "shouldStartThread = " + shouldStartThread);
            if(LOGD) Log.d( TAG, "sServiceThreadStatus = " + sServiceThreadStatus );
            if(LOGD) Log.d( TAG, "sThreadRunning = " + sThreadRunning );
            
            // When the last thread has finished, sThreadRunning is forced to false so the block
            // below can start a new thread even if a previous run left the flag set.
            if(sServiceThreadStatus == eThreadStatus.ENDED){
                sThreadRunning = false;
                if(LOGD) Log.d( TAG, "**** force sThreadRunning = " + sThreadRunning );
            }
        }
        
        // Only the null action clears shouldStartThread; every other action, including
        // ACTION_RESTART, which queues nothing, may start the processing thread.
        if( shouldStartThread ) {
            synchronized( sLock )
            {
                // Checked and set under sLock together with hasMorePendingCommands clearing it, so
                // at most one processing thread runs at a time.
                if( !sThreadRunning )
                {
                    sThreadRunning = true;
                    new Thread(this).start();
                }
            }
        }
    }
    
    /**
     * Ajoute une commande a la pile des PendingCommand.<br>
     * @param pendingCommand Une commande de mise a jour.
     */
    private static void queuePendingCommand(PendingCommand pendingCommand)
    {
        // Synchronized on sLock like the other queue accessors: the processing thread reads and
        // removes the head meanwhile.
        synchronized(sLock)
        {
            if(sPendingCommandsQueue == null)
                sPendingCommandsQueue = new LinkedList<PendingCommand>();

            // contains() relies on PendingCommand, which does not override equals, so only the same
            // instance is detected as a duplicate; two equal commands built separately are both
            // queued.
            if(!sPendingCommandsQueue.contains(pendingCommand))
            {
                sPendingCommandsQueue.add(pendingCommand);
                if( LOGD ) Log.d( TAG, ">>> eCommand added to the queue : " + pendingCommand.toString() );
            }
            else
            {
                if( LOGD ) Log.d( TAG, ">>> eCommand already in the queue : " + pendingCommand.toString() );        
            }
        }

    }

    public static eThreadStatus sServiceThreadStatus = eThreadStatus.NOT_STARTED;
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {      
        if(LOGD) Log.d( TAG, "Processing thread started" );

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        Cursor c = null;

        ContentResolver cr = this.getContentResolver();

        int appWidgetId;
        
        sServiceThreadStatus = eThreadStatus.IN_PROGRESS;
        
        if(LOGD) Log.d( TAG, "sServiceThreadStatus = " + sServiceThreadStatus );
        updateInProgress = true;

        if(LOGD) Log.d( TAG, "launch thread" );
        
        try
        {
            // hasMorePendingCommands clears sThreadRunning under sLock when the queue is empty, so
            // a command queued after that check starts a new thread from onStart instead of being
            // left unprocessed.
            while(hasMorePendingCommands()){
                // schedule a timer failure update
                armBackupUpdateTimer(NB_MINUTES_RESTART);
                
                // The head command is only read here, not removed; it stays in the queue while
                // processed and is removed at the end of the loop body, so hasMorePendingCommands
                // keeps the thread alive until every command, including ones queued during
                // processing, is done.
                PendingCommand pendingCommand = getNextPendingCommand();
                if(LOGD) Log.d( TAG, ">>> processing eCommand : " + pendingCommand.toString() );
                
                // individual widget updates
                for( int widgetId: pendingCommand.widgetIdList )
                {
                    appWidgetId = widgetId;
                    c = null;
                    Uri uri       = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
                    
                    boolean isWidgetConfigured = false;
                    int id = 0;
                    boolean redrawBackGround = false;
                    boolean redrawWidgetOnly = false;
                    
                    try
                    {
                        c = cr.query( uri, null, null, null, null );
                        if( c != null )
                        {
                            if( c.moveToNext() )
                            {
                                // id is the widget's own database row ID, not the app widget ID,
                                // and is what the web update service receives as data.
                                id = AppWidgetDatabase.getWidgetDbId(this, uri);
                                int configured = c.getInt(c.getColumnIndex("configured"));
                                // Only widgets flagged configured == 1 in the database are
                                // refreshed or redrawn; a missing row or a failed read leaves the
                                // widget untouched.
                                if(configured == AppWidgetDatabase.AppWidgetsColumns.CONFIGURED_TRUE)
                                    isWidgetConfigured = true;
                                int messageNumber = c.getInt(c.getColumnIndex("scroll_position"));
                                int showUnreadOnlyInt = c.getInt(c.getColumnIndex("only_unread"));
                                boolean showUnreadOnly = (showUnreadOnlyInt == 1) ? true : false;
                                
                                float searchDays = c.getFloat(c.getColumnIndex("search_days"));
                                
                                int enableWidgetNotifications  = c.getInt(c.getColumnIndex("enable_widget_notifications"));
                                int vibrateOnUpdate  = c.getInt(c.getColumnIndex("on_notification_vibrate"));
                                String ringtoneName  = c.getString(c.getColumnIndex("on_notification_ringtone"));
                                
                                int messageCountLimit = c.getInt(c.getColumnIndex("message_count_limit"));
                            }
                        }    
                    }catch (Exception e){
                        Log.e(TAG, appWidgetId + " : not able to read DB data", e);
                        e.printStackTrace();
                    }
                    finally
                    {
                        if(c != null)
                            c.close();
                    }
                    
                    if(isWidgetConfigured){
                    
                        if(pendingCommand.eCommand == eCommand.REFRESH_FEEDS_FROM_WEB){
                            Intent intent = new Intent(this, WebUpdateService.class);
                            intent.setData(Uri.parse(Integer.toString(id)));
                            this.startService(intent);

                            if( LOGD ) Log.d( TAG, appWidgetId +" : >>> start web update service <<<" );
                        }

                        // REFRESH_FEEDS_FROM_WEB sets neither flag, so a feed refresh never
                        // redraws the widget directly.
                        if(pendingCommand.eCommand == eCommand.REDRAW_WIDGET_AND_REGENERATE_BACKGROUND)
                            redrawBackGround = true;
                        else if(pendingCommand.eCommand == eCommand.REDRAW_WIDGET)
                            redrawWidgetOnly = true;

                        if(redrawBackGround || redrawWidgetOnly)
                        {
                            try{
                                final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                                if( appWidgetInfo != null )
                                {
                                    String className = appWidgetInfo.provider.getClassName();
                                    if(LOGD) Log.d(TAG, ">> create remote view ...");
                                    
                                    RemoteViews views = null;
                                    
                                    // The provider class name is matched against widgetClassList
                                    // and its static buildUpdate(Context, Uri, boolean) is called
                                    // by reflection; a class not in the list gives no views and
                                    // nothing is pushed.
                                    for(Class<?> widgetClass: widgetClassList)
                                    {
                                        if( className.equals( widgetClass.getName() ) )
                                        {
                                            Method buildUpdate = widgetClass.getMethod("buildUpdate", new Class[]{Context.class, Uri.class, boolean.class } );
                                            views  = (RemoteViews) buildUpdate.invoke(UpdateService.this, new Object[]{UpdateService.this, uri, redrawBackGround});
                                        }
                                    }
                                    if(LOGD) Log.d(TAG, ">> remote view creation finished");
                                    
                                    if(views != null)
                                    {
                                        appWidgetManager.updateAppWidget(appWidgetId, views);
                                    }


                                        // scrollable list refresh below API 11
                                        if( UtilsSdkVersion.getInstance().getVersion() < 11 )
                                        {
                                            if(pendingCommand.scrollableRefreshType == eScrollableRefreshType.CREATE
                                            || pendingCommand.scrollableRefreshType == eScrollableRefreshType.DESTROY_AND_RECREATE)
                                            {
                                                if(    className.equals( NewsList4x1AppWidget.class.getName() )
                                                    || className.equals( NewsList4x2AppWidget.class.getName() )
                                                    || className.equals( NewsList4x3AppWidget.class.getName() )
                                                    || className.equals( NewsList4x4AppWidget.class.getName() )
                                                    || className.equals( NewsList5x5AppWidget.class.getName() )
                                                )
                                                {
                                                    if(LOGD) Log.d(TAG, ">> force Scrollable widget redraw");
                                                
                                                    final Intent i = new Intent();
                                                    i.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
                                                    
                                                    if(pendingCommand.scrollableRefreshType == eScrollableRefreshType.DESTROY_AND_RECREATE){
                                                        ScrollableListViewManager.releaseListview( this, i);
                                                    }
                                                    ScrollableListViewManager.onAppWidgetReady( this, i);
                                                }
                                            }
                                        }
                                }
                            }catch(Exception e){
                                Log.d(TAG, appWidgetId + " : problem during buildUpdate");
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
                // Removal happens only after every widget in the command was handled, so a command
                // whose widget loop throws out to the outer catch is left at the head of the queue
                // and the thread ends.
                removeHeadPendingCommand();
                // The backup alarm is cancelled after each command completes and armed again at
                // the top of the next iteration.
                cancelBackupUpdateTimer();
            }
            
        }
        catch( Exception e )
        {
            if( LOGD ) Log.d( TAG, "error during update" );
            e.printStackTrace();
            // this thread ends here, so a later start may launch a new one
            synchronized(sLock) { sThreadRunning = false; }
        }
        finally{
            if( LOGD ) Log.d( TAG, "finally ... sThreadRunning = " + sThreadRunning );
            
            // Also cancelled on exit, so a normal end or a caught exception leaves no pending
            // restart alarm.
            cancelBackupUpdateTimer();
            
            mIsUpdateServiceFirstStart = false;
            
            updateInProgress = false;
        }
        
        synchronized(sLock)
        {
            // A thread that onStart launched after this one found the queue empty keeps the status
            // and the service.
            if(sThreadRunning)
                return;

            sServiceThreadStatus = eThreadStatus.ENDED;
            if(LOGD) Log.d( TAG, "sServiceThreadStatus = " + sServiceThreadStatus );

            if(LOGD) Log.d( TAG, ">>>> service processing end" );
        
            // The service stops itself once the queue is drained; the static queue and flags stay
            // set for the next start.
            UpdateService.this.stopSelf();
        }
    }


    /**
     * Demarre ou re-demarre le timer de mise a jour.<br>
     * Ce timer est en backup (cas plantage du service) car en general le service se stoppe lui meme.<br>
     * @param timeInMinutes
     */
    private void armBackupUpdateTimer(int timeInMinutes){
        if(LOGD) Log.d( TAG, ">>>> Activate a backup alarm in " + timeInMinutes + " minutes in case of service crash");
        
        // Generate an Intent pointing to the service.
        Intent service = new Intent(ACTION_RESTART);
        service.setClass(this, UpdateService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, service, 0);

        // arm an alarm
        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        
        // Multiplied as long; e.g. 10 minutes gives 600000 ms.
        final long timeInMilliSec = timeInMinutes * 60 * 1000L;
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMilliSec, pendingIntent);
    }
    
    
    /**
     * Arret le timer de mise a jour.<br>
     * Ce timer est en backup (cas plantage du service) car en general le service se stoppe lui meme.<br>
     */
    private void cancelBackupUpdateTimer(){
        // Generate an Intent pointing to the service.
        Intent service = new Intent(ACTION_RESTART);
        service.setClass(this, UpdateService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, service, 0);

        // cancel the alarm
        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }
    
    /**
     * Starts the service in the case of manual selection.
     * @param intent
     */
    public void manualStart( Intent intent )
    {
        startService( intent );
    }

    public static Context getContext(){
        return mCtx;
    }
    
}
