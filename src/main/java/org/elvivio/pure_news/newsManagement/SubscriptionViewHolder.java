/*
 * Holds one subscription row's text views, text layout and checkbox, looked up once when the row
 * is inflated. The adapter stores the holder in the row's tag, so a recycled row can be refilled
 * without calling findViewById again.
 */
package org.elvivio.pure_news.newsManagement;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.elvivio.pure_news.R;

public class SubscriptionViewHolder{

    TextView tv1;
    TextView tv2;
    TextView tv3;
    LinearLayout tvLayout;
    CheckBox cb;
    
    public SubscriptionViewHolder(View row)
    {
        tv1=(TextView)row.findViewById(R.id.tvSubRow1);
        tv2=(TextView)row.findViewById(R.id.tvSubRow2);
        tv3=(TextView)row.findViewById(R.id.tvSubRow3);
        // The text layout is the tap target that opens the category dialog, separate from the
        // checkbox.
        tvLayout=(LinearLayout)row.findViewById(R.id.tvLayout);
        cb=(CheckBox)row.findViewById(R.id.cbSubRow);
    }
    public TextView getTextView1()
    {
        return tv1;
    }
    public TextView getTextView2()
    {
        return tv2;
    }
    public TextView getTextView3()
    {
        return tv3;
    }
    public LinearLayout getTextViewLayout()
    {
        return tvLayout;
    }

    public CheckBox getCheckBox()
    {
        return cb;
    } 
}
