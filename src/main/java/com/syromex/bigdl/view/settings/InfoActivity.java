/*
 * Hosts the help or about screen. The infoType extra, which defaults to HELP, sets the toolbar
 * title and is passed on to the InfoContainerFragment placed in the container. The up arrow
 * restores that title and acts like the back key, popping any detail page stacked above the list.
 */
package com.syromex.bigdl.view.settings;

import android.os.Bundle;
import android.view.View;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.ToolbarActivity;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity
public class InfoActivity extends ToolbarActivity {

    @Extra protected InfoType infoType;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_info;
    }

    @AfterInject
    protected void afterInject() {
        if (infoType == null) {
            infoType = InfoType.HELP;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeader();


        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list fragment changes the title to FAQ when a help entry opens, so the title
                // is reset before going back.
                setHeader();
                onBackPressed();
            }
        });

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, InfoContainerFragment_.builder().infoType(infoType).build())
                    .commit();
        }

    }

    protected void setHeader() {
        // Any type other than HELP, including ABOUT, gets the about title.
        if (infoType == InfoType.HELP) {
            setTitle(getString(R.string.help));
        } else {
            setTitle(getString(R.string.about_bigdil));
        }
    }

    enum InfoType{
        HELP, ABOUT
    }


}
