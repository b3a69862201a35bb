/*
 * Shows a grid of avatars from ChooseAvatarAdapter. Tapping one opens a yes/no dialog that shows
 * that avatar as its icon. Yes returns the drawable resource id to the caller under the extra
 * "avatarResourceId" with RESULT_OK and closes the activity. No only dismisses the dialog, so the
 * grid stays open for another choice.
 */
package com.solmelor.bubblechat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.widget.ChooseAvatarAdapter;

public class ChooseAvatarActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_avatar_selection);

        GridView gridview = (GridView) findViewById(R.id.avatar_selection_grid_view);
        gridview.setAdapter(new ChooseAvatarAdapter(this));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChooseAvatarActivity.this);
                // The adapter's items are used as Integer drawable resource ids, both for the
                // dialog icon and as the returned value.
                Integer resourceId = (Integer) parent.getItemAtPosition(position);

                builder.setTitle(R.string.account_creation_avatar_dialog_confirmation_title)
                        .setIcon(resourceId)
                        .setPositiveButton(android.R.string.yes,
                                getListenerForDialogInterfaceResult(Activity.RESULT_OK, resourceId))
                        .setNegativeButton(android.R.string.no,
                                getListenerForDialogInterfaceResult(Activity.RESULT_CANCELED, resourceId));

                AlertDialog alert = builder.create();

                alert.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_no_items, menu);
        // Inflates a menu with no items.
        return true;
    }

    /**
     * Both dialog buttons dismiss the dialog, but only RESULT_OK sets a result and finishes. The
     * resource id is used only in that case.
     */
    private DialogInterface.OnClickListener getListenerForDialogInterfaceResult(
            final int result, final int resourceId)
    {
        return new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                if (result == Activity.RESULT_OK)
                {
                    Intent data = new Intent();
                    data.putExtra("avatarResourceId", resourceId);

                    // An activity embedded in a parent sets the result on the parent, because the
                    // parent is the one that returns it to the caller.
                    if (getParent() == null)
                    {
                        setResult(result, data);
                    }
                    else
                    {
                        getParent().setResult(result, data);
                    }
                    finish();
                }
            }
        };
    }
}
