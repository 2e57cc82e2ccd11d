/*
 * Activity for the podcast preference screen. onCreate puts PodcastPreferencesFragment into the
 * content container and sets up a toolbar whose up button finishes the activity. onStart and
 * onStop bracket an Analytics session, and onStop also notifies AdManager. The static
 * getDefaultPlayMode reads the stored default play mode from the default shared preferences.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value is stored. A stored string must be a PlayerType constant name,
     * because valueOf throws IllegalArgumentException for anything else.
     */
    public static PlayerType getDefaultPlayMode( final Context ctx )
    {
        PlayerType playerType = PlayerType.STREAM;

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( ctx );

        if( settings != null )
        {
            playerType = PlayerType.valueOf( settings.getString( "DEFAULT_PLAY_MODE", PlayerType.STREAM.name( ) ) );
        }

        return playerType;
    }


    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Analytics.initActivity( this );

        setContentView( R.layout.podcast_preferences_layout );

        PodcastPreferencesFragment fragment = new PodcastPreferencesFragment( );
        // replace swaps out whatever fragment the container already holds, including one restored
        // after recreation, for a new instance.
        getSupportFragmentManager( ).beginTransaction( ).replace( R.id.podcast_pref_content, fragment ).commit( );

        toolbar = (Toolbar) findViewById( R.id.toolbar );
        // The layout may lack a toolbar. In that case getSupportActionBar can still return the
        // theme's bar or null, which is checked below.
        if( toolbar != null )
        {
            setSupportActionBar( toolbar );
        }

        ActionBar actionBar = getSupportActionBar( );
        if( actionBar != null )
        {
            actionBar.setDisplayUseLogoEnabled( false );
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
            actionBar.setTitle( R.string.options_menu_preferences );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId( ) )
        {
            // Up closes the activity. The item still goes to super, so the return value comes from
            // the base class.
            case android.R.id.home :
            {
                finish( );
                break;
            }
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onStart( )
    {
        super.onStart( );

        Analytics.startSession( this, "Podcast Prefs" );
    }

    @Override
    protected void onStop( )
    {
        super.onStop( );

        AdManager.onActivityStop( this );
        Analytics.endSession( this );
    }
}
