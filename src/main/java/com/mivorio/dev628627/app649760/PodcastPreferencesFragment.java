/*
 * Preference screen loaded from the podcast_prefs XML that shows each list preference's chosen
 * entry as its summary. The DEFAULT_PLAY_MODE summary is set on resume. While resumed, the
 * fragment listens to the default shared preferences and refreshes the summary of any
 * ListPreference whose key changes.
 */
package com.mivorio.dev628627.app649760;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference listPreference;

    @Override
    public final void onCreatePreferences( final Bundle savedInstanceState, final String rootKey )
    {
        addPreferencesFromResource( R.xml.podcast_prefs );

        Analytics.initFragment( this );

        // Kept for onResume. The XML must hold a ListPreference under this key, or the cast or
        // later use fails.
        listPreference = (ListPreference) findPreference( "DEFAULT_PLAY_MODE" );
    }

    @Override
    public void onPause( )
    {
        // Pairs with the registration in onResume, so changes are handled only between resume and
        // pause.
        super.onPause( );
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity( ) );
        if( sp != null )
        {
            sp.unregisterOnSharedPreferenceChangeListener( this );
        }
    }

    @Override
    public void onResume( )
    {
        super.onResume( );

        // Requires the stored value to match one of the list's entry values, because getEntry
        // returns null otherwise.
        listPreference.setSummary( listPreference.getEntry( ).toString( ) );

        // Set up a listener whenever a key changes
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity( ) );
        if( sp != null )
        {
            sp.registerOnSharedPreferenceChangeListener( this );
        }
    }

    @Override
    public void onSharedPreferenceChanged( final SharedPreferences sharedPreferences, final String key )
    {
        // Show current setting in summary
        final Preference pref = findPreference( key );

        // Keys that are not list preferences, or are not on this screen so findPreference returns
        // null, are ignored.
        if( pref instanceof ListPreference )
        {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary( listPref.getEntry( ) );
        }
    }
}
