/*
 * Opens the app's store listing in the store this build targets. It builds an app-store URI and a
 * fallback web URI from one string resource and passes both to StoreUtils.openUri. It then logs
 * the chosen URI and the store name to Analytics. Amazon and Samsung builds each take their own
 * branch, and every other build goes to Google Play. A final generic "Market" event is logged and
 * dispatched after whichever branch ran, even when nothing was opened.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.widget.Toast;

public class Market123850
{
    public void runIntent( Context activity_ )
    {
        String linkStr_ = activity_.getApplicationContext( ).getResources( ).getString( R.string.Market123850_sublink );
        // The Amazon path needs a bare package name, so the resource link is reduced with
        // extractPackageName. An empty result shows a toast instead of opening anything.
        if( StoreUtils.isAmazonBuild( ) )
        {
            String amazonItemName_ = StoreUtils.extractPackageName( linkStr_ );

            if( amazonItemName_.length( ) > 0 )
            {
                String storeUri_ = "amzn://apps/" + amazonItemName_;
                // The web URI is the fallback handed to openUri alongside the app-store URI.
                String altStoreUri_ = "http://www.amazon.com/gp/mas/dl/" + amazonItemName_;

                StoreUtils.openUri( activity_, storeUri_, altStoreUri_ );
                Analytics.logEvent( "Market", storeUri_, null );
                Analytics.logEvent( "Market", "Amazon", null );
                Analytics.dispatch( );
            }
            else
            {
                Toast.makeText( activity_, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT ).show( );
            }
        }
        else if( StoreUtils.isSamsungBuild( ) )
        {
            // A null or empty Samsung URI skips opening with no toast, unlike the Amazon branch.
            // The same URI serves as both the store URI and the fallback.
            String item = StoreUtils.getSamsungAppsUri( activity_, linkStr_ );
            if( item != null && !item.equals( "" ) )
            {
                StoreUtils.openUri( activity_, item, item );
                Analytics.logEvent( "Market", item, null );
                Analytics.logEvent( "Market", "Samsung Apps", null );
                Analytics.dispatch( );
            }
        }
        else
        {
            String storeUri_ = "market://" + linkStr_;

            String webUri_;
            if( linkStr_.startsWith( "details?" ) || linkStr_.startsWith( "developer?" ) )
            {
                webUri_ = "http://play.google.com/store/apps/" + linkStr_;
            } else
            {
                webUri_ = "http://play.google.com/store/" + linkStr_;
            }

            StoreUtils.openUri( activity_, storeUri_, webUri_ );

            Analytics.logEvent( "Market", storeUri_, null );
            Analytics.logEvent( "Market", "Google Play", null );
            Analytics.dispatch( );
        }

        // Runs after every branch, so this event is recorded once per call whether or not a store
        // was opened.
        Analytics.logEvent( "Market" );
        Analytics.dispatch( );
    }
}
