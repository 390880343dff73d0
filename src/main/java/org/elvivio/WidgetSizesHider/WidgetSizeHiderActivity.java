/*
 * Lets the user show or hide each of this package's own widget receivers by switching their
 * component enabled state through PackageManager. onCreate fills widgetPropList once. If the
 * intent carries a class-name list, that list is the source; otherwise it is every manifest
 * receiver whose name contains "AppWidget". The list is then bound to a CheckAdapter. Tapping a
 * checkbox flips that entry's isVisible and sets userChange, and the OK button writes only the
 * changed entries before finishing. The static hideWidgets and enableWidgets switch given classes
 * without any UI, and all layouts and ids are resolved by name at runtime through getIdentifier.
 */
package org.elvivio.WidgetSizesHider;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

public class WidgetSizeHiderActivity extends ListActivity implements View.OnClickListener
{
    /**
     * While true, every guarded Log.d call runs; setting it false skips all of them.
     */
    private static final boolean LOGD = true;
    public final static String TAG = "WidgetSizeHiderActivity";

    /**
     * This substring both selects widget receivers and is removed to form the display name. For
     * example, in package com.x, receiver com.x.Size4x1AppWidget is labelled Size4x1.
     */
    private static final String WIDGET_CLASSNAME_EXTENSION = "AppWidget";
    public final static String INTENT_EXTRA_CLASS_LIST = "widgetClassList";
    /**
     * Filled once in onCreate and read by applyModifications; the checkbox listener changes these
     * same objects through getModel.
     */
    ArrayList<WidgetSizeProp> widgetPropList = new ArrayList<WidgetSizeProp>();

    //
// get the list of widgets from the manifest
//
    void buildListFromWidgetReceivers()
    {
        PackageManager packageManager = getPackageManager();

        PackageInfo packageInfo;
        try
        {
            packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_RECEIVERS);

            for (ActivityInfo receiver : packageInfo.receivers)
            {
                if (receiver != null)
                {
                    if (receiver.name.contains(WIDGET_CLASSNAME_EXTENSION))
                    {
                        final String widgetClassName = receiver.name;
                        final String widgetSizeName = receiver.name.replaceAll(WIDGET_CLASSNAME_EXTENSION, "").replaceAll(getPackageName() + ".", "");

                        final ComponentName componentName = new ComponentName(getApplicationContext(), widgetClassName);

                        boolean isEnabled = false;
                        if ((packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) || (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))
                            isEnabled = true;
                        else
                            isEnabled = false;

                        widgetPropList.add(new WidgetSizeProp(widgetClassName, widgetSizeName, isEnabled));

                        if (LOGD) Log.d(TAG, "widget found : " + widgetSizeName + " / " + widgetClassName + " / visible = " + isEnabled);
                    }
                }
            }
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Every supplied name gets an entry, even one that matches no receiver. A matching receiver is
     * visible when its state is ENABLED or DEFAULT. A non-matching name is visible only when
     * explicitly ENABLED, so it starts unchecked while in its default state.
     */
    private void buildListFromWidgetClasses(ArrayList<String> widgetClassListStr)
    {
        // get the list of sizes from the classes if it was supplied by  the intent
        PackageManager packageManager = getPackageManager();

        for (String classStr : widgetClassListStr)
        {
            final String widgetClassName = classStr;
            final String widgetSizeName = classStr.replaceAll(WIDGET_CLASSNAME_EXTENSION, "").replaceAll(getPackageName() + ".", "");

            boolean isEnabled = false;

            try
            {
                PackageInfo packageInfo;

                packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_RECEIVERS);

                boolean found = false;
                for (ActivityInfo receiver : packageInfo.receivers)
                {
                    if (classStr.equals(receiver.name))
                    {
                        final ComponentName componentName = new ComponentName(getApplicationContext(), widgetClassName);

                        if ((packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) || (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))
                            isEnabled = true;
                        else
                            isEnabled = false;

                        found = true;
                    }
                }

                if (!found)
                {
                    final ComponentName componentName = new ComponentName(getApplicationContext(), widgetClassName);

                    if (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                        isEnabled = true;
                    else
                        isEnabled = false;
                }

            }
            catch (android.content.pm.PackageManager.NameNotFoundException e)
            {
                // The entry is still added below, with isEnabled left false, so it appears
                // unchecked.
                e.printStackTrace();
            }

            final WidgetSizeProp widgetProp = new WidgetSizeProp(widgetClassName, widgetSizeName, isEnabled);
            widgetPropList.add(widgetProp);

            if (LOGD) Log.d(TAG, "widget found : " + widgetSizeName + " / " + widgetClassName + " / visible = " + isEnabled);
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        int id = getResources().getIdentifier("widgets_sizes_hider", "layout", getPackageName());
        setContentView(id);

        // With no extra in the intent, the manifest scan is used instead.
        final ArrayList<String> widgetClassListStr = getIntent().getStringArrayListExtra(INTENT_EXTRA_CLASS_LIST);
        if (widgetClassListStr == null)
            buildListFromWidgetReceivers();
        else
            buildListFromWidgetClasses(widgetClassListStr);

        // The adapter is created only after the list is built, so it shows every entry from the
        // start.
        setListAdapter(new CheckAdapter(this, widgetPropList));

        id = getResources().getIdentifier("widgets_sizes_hider_ok", "id", getPackageName());
        final Button button = (Button) findViewById(id);
        button.setOnClickListener(this);
    }

    /**
     * The cast relies on CheckAdapter holding only WidgetSizeProp items.
     */
    private WidgetSizeProp getModel(int position)
    {
        return (WidgetSizeProp) getListAdapter().getItem(position);
    }

    /**
     * Left empty because toggling is handled by each row's checkbox listener, not by the row
     * click.
     */
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
    }

    /**
     * Only the OK button reaches applyModifications; leaving the screen any other way writes
     * nothing.
     */
    @Override
    public void onClick(View v)
    {
        applyModifications();

        finish();
    }

    /**
     * Entries with userChange false are skipped, so untouched widgets keep their current setting,
     * including DEFAULT. A changed entry is written as ENABLED or DISABLED to match isVisible.
     * DONT_KILL_APP keeps the process running.
     */
    private void applyModifications()
    {
        for (WidgetSizeProp widgetProp : widgetPropList)
        {
            final ComponentName componentName = new ComponentName(getApplicationContext(), widgetProp.className);
            final PackageManager packageManager = getPackageManager();

            if (widgetProp.isVisible && widgetProp.userChange)
            {
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                if (LOGD) Log.d(TAG, "enable widget size : " + widgetProp.visibleName);
            }
            else
                if (!widgetProp.isVisible && widgetProp.userChange)
                {
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    if (LOGD) Log.d(TAG, "disable widget size : " + widgetProp.visibleName);

                }
        }
    }

    /**
     * Disables each given class whose state is ENABLED or DEFAULT and leaves already-disabled ones
     * alone. An exception stops the loop, so classes after the failing one are left unchanged.
     */
    public static void hideWidgets(Context ctx, Class<?>[] tabletSizes)
    {

        try
        {
            // disable the other widgets sizes
            for (Class<?> widgetSize : tabletSizes)
            {
                if (LOGD) Log.d(TAG, "hide widget size : " + widgetSize);

                final PackageManager packageManager = ctx.getPackageManager();
                final ComponentName componentName = new ComponentName(ctx, widgetSize);

                if ((packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) || (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The counterpart of hideWidgets: it enables classes that are DISABLED or DEFAULT, and any
     * other state is not written. An exception here also stops the remaining classes.
     */
    public static void enableWidgets(Context ctx, Class<?>[] tabletSizes)
    {

        try
        {
            // enable the given widgets sizes
            for (Class<?> widgetSize : tabletSizes)
            {
                if (LOGD) Log.d(TAG, "enable widget size : " + widgetSize);

                final PackageManager packageManager = ctx.getPackageManager();
                final ComponentName componentName = new ComponentName(ctx, widgetSize);

                if ((packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) || (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /********************/
    /*  INTERNAL CLASS */
    /******************/
    class WidgetSizeProp
    {
        /**
         * className is the full receiver name used to build the ComponentName. visibleName is the
         * checkbox label. isVisible is the state the user wants. userChange becomes true on the
         * first tap and is never reset, so tapping twice still writes the original state back.
         */
        String className = "";
        String visibleName = "";
        boolean isVisible = true;
        boolean userChange = false;

        public WidgetSizeProp(String widgetClassName, String widgetSizeName, boolean isEnabled)
        {
            this.className = widgetClassName;
            this.visibleName = widgetSizeName;
            this.isVisible = isEnabled;
            this.userChange = false;
        }

        @Override
        public String toString()
        {
            // The checkbox label comes from here.
            return (visibleName);
        }
    }

    /**
     * getView is overridden, so rows come from widgets_sizes_hider_row rather than from the layout
     * passed to super.
     */
    class CheckAdapter extends ArrayAdapter
    {
        Activity context;

        CheckAdapter(Activity context, ArrayList list)
        {
            super(context, context.getResources().getIdentifier("widgets_sizes_hider", "layout", context.getPackageName()), list);

            this.context = context;
        }

        /**
         * Rows are recycled through the ViewWrapper kept in the row's tag. The click listener is
         * attached only when a row is first inflated. It reads the position from the checkbox tag
         * when clicked, so a recycled checkbox updates the entry it currently shows.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;


            WidgetSizeProp model = getModel(position);

            CheckBox cb;
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                int id = getResources().getIdentifier("widgets_sizes_hider_row", "layout", getPackageName());
                row = inflater.inflate(id, null);

                ViewWrapper wrapper = new ViewWrapper(row);
                row.setTag(wrapper);

                cb = wrapper.getCheckBox();

                View.OnClickListener lClick = new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        final Integer myPosition = (Integer) v.getTag();
                        final WidgetSizeProp model = getModel(myPosition);

                        // The model value is flipped instead of reading cb.isChecked, which relies
                        // on setChecked below having kept the two in step.
                        model.isVisible = !model.isVisible;
                        model.userChange = true;

                        if (LOGD) Log.d(TAG, "user interaction : " + model + " -> isVisible = " + model.isVisible);

                    }
                };
                cb.setOnClickListener(lClick);
            }
            else
            {
                ViewWrapper wrapper = (ViewWrapper) row.getTag();
                cb = wrapper.getCheckBox();
            }

            // This must be reset on every bind; otherwise a recycled checkbox would still point at
            // its old position and toggle the wrong entry.
            cb.setTag(new Integer(position));
            cb.setText(model.toString());
            // Setting the state from the model stops a recycled checkbox from showing the previous
            // row's value.
            cb.setChecked(model.isVisible);

            return (row);
        }
    }

    /**
     * Keeps each row's CheckBox so that findViewById runs once per inflated row, not on every
     * bind.
     */
    class ViewWrapper
    {
        CheckBox cb = null;
        View base = null;

        ViewWrapper(View base)
        {
            this.base = base;
        }

        CheckBox getCheckBox()
        {
            if (cb == null)
            {
                // The id "check" is resolved by name inside the row layout on the first call only.
                int id = getResources().getIdentifier("check", "id", getPackageName());
                cb = (CheckBox) base.findViewById(id);
            }

            return (cb);
        }
    }
}
