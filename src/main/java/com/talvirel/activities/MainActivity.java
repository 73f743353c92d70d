/*
 * Main screen: a two-page pager holding the app wall and antivirus fragments, under a sliding
 * settings menu whose toggles, schedule picker and name field write to Settings and to the
 * antivirus engine from Application. onCreate builds and wires every control once through
 * initializeControls, while onStart and onStop pair engine connect and disconnect with starting or
 * stopping the parallax effect. Toggle changes arrive in onCheckedChanged, and file-scan toggles
 * also ask for read-storage permission, whose answer comes back through onRequestPermissionsResult
 * and syncs all three file-scan toggles and engine options together. The two fragment fields are
 * shared with the pager adapter, which repoints them at the fragments the pager really shows.
 */
package com.talvirel.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.AntivirusEngine.Configuration;
import com.quatelin.date.Reoccurrence;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.gui.views.ComboBox;
import com.quatelin.mobile.gui.views.ParallaxBackground;
import com.quatelin.mobile.support.gui.views.slidingmenu.SlidingMenu;
import com.quatelin.mobile.support.permissions.Permissions;
import com.talvirel.Application;
import com.talvirel.Constants;
import com.talvirel.R;
import com.talvirel.fragments.AntivirusContainerFragment;
import com.talvirel.fragments.AppWallFragment;

import java.util.Calendar;

/**
 * Registered as the click and checked-change listener for its own views; both handlers dispatch on
 * the view id.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private SlidingMenu slidingMenu = null;
	/**
	 * When true, the pager's touch listener swallows every touch except the lift, so the pages
	 * cannot be swiped and the pager is returned to the antivirus page.
	 */
	private static final boolean DISABLE_PAGER = true;
	
	// Pager
	private ViewPager mPager = null;
    private ScreenSlidePagerAdapter mPagerAdapter = null;
    private View pagerBackgroundOverlay = null;
    /**
     * Created eagerly so they are never null, but the adapter's instantiateItem replaces both with
     * the instances the pager really displays, so calls through these fields reach the visible
     * fragments after a recreation.
     */
    private AntivirusContainerFragment antivirusFragment = new AntivirusContainerFragment();
    private AppWallFragment appWallFragment = new AppWallFragment();
    
    /**
     * Page positions; getItem, getPageTitle and the click handlers map ANTIVIRUS_FRAGMENT to the
     * antivirus page and any other position to the app wall, and FRAGMENT_COUNT must stay in step
     * with them.
     */
    private static final int FRAGMENT_COUNT = 2;
    private static final int APP_WALL_FRAGMENT = 0;
    private static final int ANTIVIRUS_FRAGMENT = 1;
    
    private View atIcon = null;
    private View avIcon = null;
    private View menuIcon = null;
    private ParallaxBackground avBackground = null;
    private ParallaxBackground atBackground = null;
    private ComboBox autoScan = null;
    private ToggleButton chkScanFiles = null;
    private ToggleButton chkScanZips = null;
    private ToggleButton chkScanNewFiles = null;
    
    private boolean hideBanner = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        initializeControls();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
        // Connects the engine on each start and onStop disconnects it, so the connection lasts
        // only while the activity is started.
        Application.getAntivirusEngine().connect();
    	
    	// The parallax preference defaults to on when never saved; the same start-and-enable or
    	// stop-and-disable pair runs when the settings toggle changes.
    	if(Settings.getInstance().getBoolean(Constants.CFG_PARALLAX, true)) {
    		Application.startParallax();
    		avBackground.enable();
    		atBackground.enable();
    	}
    	else {
    		Application.stopParallax();
    		avBackground.disable();
    		atBackground.disable();
    	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();

    	// Parallax is stopped whatever the preference says, and onStart restores it from the saved
    	// setting.
    	Application.stopParallax();
        Application.getAntivirusEngine().disconnect();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        // The hardware Menu key opens the sliding menu and reports the key as handled; every other
        // key gets the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            slidingMenu.showMenu();
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    @Override
    public void onBackPressed() {
    	// Back first closes an open sliding menu; only when the menu is already closed does the
    	// activity handle Back normally.
    	if(slidingMenu.isMenuShowing()) {
    		slidingMenu.showContent();
    	}
    	else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    // Listeners
    public void onClick(View view) {
        // Views are registered for clicks in initializeControls; an id not listed here does
        // nothing.
        switch(view.getId()) {
        case R.id.menuIcon: {
        	slidingMenu.showMenu();
        	
        	break;
        }
        case R.id.say: {
            // Speaks the greeting string, a space and the current text of the name field;
            // QUEUE_FLUSH drops any speech still queued.
            Application.getTalker().speak(getString(R.string.hello) + " " + ((EditText)findViewById(R.id.settingsName)).getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
            break;
        }
        case R.id.proButton: {
            // Each upgrade button opens a store listing through an ACTION_VIEW intent on a market
            // URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.antivirus.paid")));
            break;
        }
        case R.id.fullButton: {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=and.anti")));
            break;
        }
        case R.id.atIcon: {
            // The header icons move the pager straight to a page without a swipe.
            mPager.setCurrentItem(APP_WALL_FRAGMENT);
            break;
        }
        case R.id.avIcon: {
            mPager.setCurrentItem(ANTIVIRUS_FRAGMENT);
            break;
        }
        }
    }
    
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch(view.getId()) {
        case R.id.settingsParallax: {
            try {
                // The preference is saved first and then applied at once, the same way onStart
                // applies it; a failed save is ignored and the effect still changes for this
                // session.
                Settings.getInstance().putBoolean(Constants.CFG_PARALLAX, isChecked);
            }
            catch(Exception e) {
            	
            }
            
            if(isChecked) {
        		Application.startParallax();
        		avBackground.enable();
        		atBackground.enable();
            }
            else {
        		Application.stopParallax();
        		avBackground.disable();
        		atBackground.disable();
            }
            
            break;
        }
        case R.id.settingsSafeBrowsing: {
            if(isChecked) {
                // Safe browsing, new-install scanning and deep app scanning are switched directly
                // on the engine with no permission request.
                Application.getAntivirusEngine().enable(Configuration.SAFE_BROWSING);
            }
            else {
                Application.getAntivirusEngine().disable(Configuration.SAFE_BROWSING);
            }
            break;
        }
        case R.id.settingsScanNewInstalls: {
            if(isChecked) {
                Application.getAntivirusEngine().enable(Configuration.SCAN_NEW_APPS);
            }
            else {
                Application.getAntivirusEngine().disable(Configuration.SCAN_NEW_APPS);
            }
            break;
        }
        case R.id.settingsDeepScanApps: {
            if(isChecked) {
                Application.getAntivirusEngine().enable(Configuration.DEEP_SCAN_APPS);
            }
            else {
                Application.getAntivirusEngine().disable(Configuration.DEEP_SCAN_APPS);
            }
            break;
        }
        case R.id.settingsScanFiles: {
            if(isChecked) {
                // The option is enabled on the engine before storage permission is asked for; the
                // answer arrives in onRequestPermissionsResult, which then enables or disables all
                // three file-scan options together.
                Application.getAntivirusEngine().enable(Configuration.SCAN_FILES);
                
                Permissions.checkAndRequestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Constants.REQUEST_READ_EXTERNAL_STORAGE);
            }
            else {
                Application.getAntivirusEngine().disable(Configuration.SCAN_FILES);
            }
            break;
        }
        case R.id.settingsScanZipFiles: {
            if(isChecked) {
                Application.getAntivirusEngine().enable(Configuration.SCAN_ZIP_FILES);
                
                Permissions.checkAndRequestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Constants.REQUEST_READ_EXTERNAL_STORAGE);
            }
            else {
                Application.getAntivirusEngine().disable(Configuration.SCAN_ZIP_FILES);
            }
            break;
        }
        case R.id.settingsScanNewFiles: {
            if(isChecked) {
                Application.getAntivirusEngine().enable(Configuration.SCAN_NEW_FILES);
                
                Permissions.checkAndRequestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Constants.REQUEST_READ_EXTERNAL_STORAGE);
            }
            else {
                Application.getAntivirusEngine().disable(Configuration.SCAN_NEW_FILES);
            }
            break;
        }
        case R.id.settingsThreatPopup: {
            try {
                // Popup and system notification choices are only stored; this screen does not act
                // on them further.
                Settings.getInstance().putBoolean(Constants.CFG_THREAT_POPUP, isChecked);
            }
            catch(Exception e) {

            }
            break;
        }
        case R.id.settingsSystemNotifications: {
            try {
                Settings.getInstance().putBoolean(Constants.CFG_SYSTEM_NOTIFICATIONS, isChecked);
            }
            catch(Exception e) {

            }
            break;
        }
        case R.id.settingsVoiceNotifications: {
            try {
                Settings.getInstance().putBoolean(Constants.CFG_VOICE_NOTIFICATIONS, isChecked);
            }
            catch(Exception e) {

            }
            
            if(isChecked) {
                // Turning voice notifications on speaks a confirmation at once; turning them off
                // is silent.
                Application.getTalker().speak(getString(R.string.voiceOn), TextToSpeech.QUEUE_FLUSH, null);
            }
            break;
        }
        case R.id.settingsDebugBanner: {
        	// Passes the toggle state to the antivirus fragment currently held in the field, which
        	// the adapter may have replaced.
        	antivirusFragment.hideBannerAd(isChecked);
        	
        	break;
        }
        case R.id.settingsDebugHideThis: {
        	if(isChecked) {
        		// Hides the debug area when checked; unchecking does nothing, so the area returns
        		// only when the layout is built again.
        		findViewById(R.id.debugArea).setVisibility(LinearLayout.GONE);
        	}
        	
        	break;
        }
        default: break;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Results for the run-scan request belong to the antivirus fragment and are forwarded
    	// unchanged; any other request code is handled here.
    	if(requestCode == Constants.PERMISSIONS_REQUEST_RUN_SCAN_ID) {
    		antivirusFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    	else {
	    	// permissions and grantResults are parallel arrays, so index i holds the result for
	    	// permissions[i]; only the read-storage entry is acted on.
	    	for(int i = 0; i < permissions.length; i ++) {
	    		if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
	    	        AntivirusEngine engine = Application.getAntivirusEngine();
	    	        
	    			if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
	    				// One grant turns on all three file-scan toggles and engine options, even
	    				// if only one toggle asked, and a denial turns all three off. Each
	    				// setChecked that changes a toggle's state also runs onCheckedChanged,
	    				// because the listeners are attached, so the engine calls there happen
	    				// alongside the ones below.
	    				chkScanFiles.setChecked(true);
	    				chkScanZips.setChecked(true);
	    				chkScanNewFiles.setChecked(true);
	    				
	    				engine.enable(Configuration.SCAN_FILES);
	    				engine.enable(Configuration.SCAN_ZIP_FILES);
	    				engine.enable(Configuration.SCAN_NEW_FILES);
	    			}
	    			else {
	    				chkScanFiles.setChecked(false);
	    				chkScanZips.setChecked(false);
	    				chkScanNewFiles.setChecked(false);
	    				
	    				engine.disable(Configuration.SCAN_FILES);
	    				engine.disable(Configuration.SCAN_ZIP_FILES);
	    				engine.disable(Configuration.SCAN_NEW_FILES);
	    			}
	    		}
	    	}
    	}
    }
    
    // Helpers
    private void initializeControls() {
        // Finds every view once, restores each control from the engine or Settings, attaches
        // listeners, sets up the pager, and last may show the first-run splash.
        AntivirusEngine engine = Application.getAntivirusEngine();
        ToggleButton toggle = null;
        
        // Link controls
        slidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
        mPager = (ViewPager) findViewById(R.id.viewPager);
        pagerBackgroundOverlay = findViewById(R.id.pagerBackgroundOverlay);
        atIcon = findViewById(R.id.atIcon);
        avIcon = findViewById(R.id.avIcon);
        menuIcon = findViewById(R.id.menuIcon);
        avBackground = (ParallaxBackground)findViewById(R.id.pagerBackground);
        atBackground = (ParallaxBackground)findViewById(R.id.pagerBackground2);

        Application.parallaxL1.addView(atIcon);
        Application.parallaxL1.addView(avIcon);
        Application.parallaxL1.addView(menuIcon);
        
        menuIcon.setOnClickListener(this);
        atIcon.setOnClickListener(this);
        avIcon.setOnClickListener(this);
        findViewById(R.id.say).setOnClickListener(this);
        findViewById(R.id.proButton).setOnClickListener(this);
        findViewById(R.id.fullButton).setOnClickListener(this);
        
        // Build flavour check
    	if("fullV1".equals("fullV1")) {
    		findViewById(R.id.fullButton).setVisibility(LinearLayout.GONE);
    	}
    	else if("fullV1".equals("pro")) {
    		findViewById(R.id.upgradeArea).setVisibility(LinearLayout.GONE);
    	}
        
        autoScan = (ComboBox) findViewById(R.id.scheduledScan);
        // The saved schedule index, zero when never saved, is restored before the listener is
        // attached, so restoring it cannot trigger a reschedule.
        autoScan.setSelected(Settings.getInstance().getInt(Constants.CFG_FREQUENCY_INDEX, 0));
        autoScan.setOnItemSelectedListener(new com.quatelin.mobile.gui.views.ComboBox.OnItemSelectedListener() {
            public void onItemSelected(View view, int listIndex) {
                try {
                    // Each selection is saved and then applied by scheduleScan; a failed save is
                    // ignored and the schedule still changes.
                    Settings.getInstance().putInt(Constants.CFG_FREQUENCY_INDEX, listIndex);
                }
                catch(Exception e) {
                    
                }
                
            	scheduleScan(listIndex);
            }
        });
        
        toggle = (ToggleButton)findViewById(R.id.settingsDeepScanApps);
        // Each toggle is set from stored state before this activity becomes its listener; with the
        // listener already attached, setChecked would call onCheckedChanged and write back to the
        // engine or ask for permission during startup.
        toggle.setChecked(engine.isEnabled(Configuration.DEEP_SCAN_APPS));
        toggle.setOnCheckedChangeListener(this);
        
        chkScanFiles = (ToggleButton)findViewById(R.id.settingsScanFiles);
        // File-scan toggles go through checkIfEnabled, so on newer systems they show on only when
        // the engine option is on and read-storage permission is held.
        checkIfEnabled(chkScanFiles, Configuration.SCAN_FILES, Build.VERSION_CODES.LOLLIPOP_MR1, Manifest.permission.READ_EXTERNAL_STORAGE);
        chkScanFiles.setOnCheckedChangeListener(this);
        
        chkScanZips = (ToggleButton)findViewById(R.id.settingsScanZipFiles);
        checkIfEnabled(chkScanZips, Configuration.SCAN_ZIP_FILES, Build.VERSION_CODES.LOLLIPOP_MR1, Manifest.permission.READ_EXTERNAL_STORAGE);
        chkScanZips.setOnCheckedChangeListener(this);
        
        toggle = (ToggleButton)findViewById(R.id.settingsSafeBrowsing);
        toggle.setChecked(engine.isEnabled(Configuration.SAFE_BROWSING));
        toggle.setOnCheckedChangeListener(this);
        
        toggle = (ToggleButton)findViewById(R.id.settingsScanNewInstalls);
        toggle.setChecked(engine.isEnabled(Configuration.SCAN_NEW_APPS));
        toggle.setOnCheckedChangeListener(this);
        
        chkScanNewFiles = (ToggleButton)findViewById(R.id.settingsScanNewFiles);
        checkIfEnabled(chkScanNewFiles, Configuration.SCAN_NEW_FILES, Build.VERSION_CODES.LOLLIPOP_MR1, Manifest.permission.READ_EXTERNAL_STORAGE);
        chkScanNewFiles.setOnCheckedChangeListener(this);
        
        toggle = (ToggleButton)findViewById(R.id.settingsSystemNotifications);
        // Notification, popup, voice and parallax toggles are read from Settings, each defaulting
        // to on.
        toggle.setChecked(Settings.getInstance().getBoolean(Constants.CFG_SYSTEM_NOTIFICATIONS, true));
        toggle.setOnCheckedChangeListener(this);
        
        toggle = (ToggleButton)findViewById(R.id.settingsThreatPopup);
        toggle.setChecked(Settings.getInstance().getBoolean(Constants.CFG_THREAT_POPUP, true));
        toggle.setOnCheckedChangeListener(this);
        
        toggle = (ToggleButton)findViewById(R.id.settingsVoiceNotifications);
        toggle.setChecked(Settings.getInstance().getBoolean(Constants.CFG_VOICE_NOTIFICATIONS, true));
        toggle.setOnCheckedChangeListener(this);
        
        toggle = (ToggleButton)findViewById(R.id.settingsParallax);
        toggle.setChecked(Settings.getInstance().getBoolean(Constants.CFG_PARALLAX, true));
        toggle.setOnCheckedChangeListener(this);
        
        ((CompoundButton)findViewById(R.id.settingsDebugBanner)).setOnCheckedChangeListener(this);
        ((CompoundButton)findViewById(R.id.settingsDebugHideThis)).setOnCheckedChangeListener(this);

        EditText name = (EditText)findViewById(R.id.settingsName);
        // The field starts from the saved name, empty when none; the watcher is attached after
        // setText, so that initial text is not written back.
        name.setText(Settings.getInstance().getString(Constants.CFG_MY_NAME, ""));
        name.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            
            public void afterTextChanged(final Editable s) {
                try {
                    // Every edit saves the whole current text; only afterTextChanged does any
                    // work.
                    Settings.getInstance().putString(Constants.CFG_MY_NAME, s.toString());
                }
                catch(Exception e) {
                    
                }
            }
        });

        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            public void onClose() {
            	// Closing the sliding menu also closes the schedule dropdown so it is not left
            	// open over the content.
            	autoScan.hideDropdown();
            }
        });
        
        // The anonymous subclass adds titles using the same mapping as getItem, so any position
        // other than the antivirus one is titled as the app wall.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager()) {
            @Override
            public String getPageTitle(int position) {
                String title = null;
                
                switch(position) {
                case ANTIVIRUS_FRAGMENT: {title = getString(R.string.antivirusTitle); break;}
                default: {title = getString(R.string.appWallTitle); break;}
                }
                
                return title;
            }
        };
        
        mPager.setAdapter(mPagerAdapter);
        // The pager starts on the antivirus page, not position zero; the page listener is attached
        // afterwards, so this first selection fires no onShown or onHidden calls.
        mPager.setCurrentItem(ANTIVIRUS_FRAGMENT);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            	// When the user starts dragging, both fragments are told, whichever page is
            	// showing.
            	if(state == ViewPager.SCROLL_STATE_DRAGGING) {
            		appWallFragment.onScrolled();
            		antivirusFragment.onScrolled();
            	}
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While position is 0 the offset runs from 0 on the app wall to 1 on the antivirus
                // page. At offset 0.25 the overlay alpha is 0.75 of PAGER_DARKEN, truncated to
                // int; the app wall icon gets 0.75 plus ICON_BASE_ALPHA, the antivirus icon 0.25
                // plus it, and atBackground fades in to alpha 0.25.
                if(position == 0) {
                	pagerBackgroundOverlay.setBackgroundColor(Color.argb((int)(Constants.PAGER_DARKEN * (1.0f - positionOffset)), 0, 0, 0));
                	
                	// View.setAlpha exists only from Honeycomb, so older systems get only the
                	// overlay darkening.
                	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        atIcon.setAlpha((1.0f - positionOffset) + Constants.ICON_BASE_ALPHA);
                        avIcon.setAlpha(positionOffset + Constants.ICON_BASE_ALPHA);
                        atBackground.setAlpha(positionOffset);
                	}
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // At position 1, the last page, the offset stays 0, so the antivirus icon sits
                    // at 1 plus ICON_BASE_ALPHA and the app wall icon at ICON_BASE_ALPHA.
                    atIcon.setAlpha(positionOffset + Constants.ICON_BASE_ALPHA);
                    avIcon.setAlpha((1.0f - positionOffset) + Constants.ICON_BASE_ALPHA);
                }
            }
            
            @Override
            public void onPageSelected(int position) {                
                try {
                    switch(position) {
                    case APP_WALL_FRAGMENT: {
                    	// Landing on the app wall sends the pager straight back to the antivirus
                    	// page; the app wall fragment is still told it was shown and the antivirus
                    	// fragment that it was hidden.
                    	mPager.setCurrentItem(ANTIVIRUS_FRAGMENT);
                    	
                    	appWallFragment.onShown();
                    	antivirusFragment.onHidden();
                    	
                    	break;
                    }
                    case ANTIVIRUS_FRAGMENT: {
                    	appWallFragment.onHidden();
                    	antivirusFragment.onShown();
                    	
                    	break;
                    }
                    }
                }
                catch(Exception e) {
                    // A failure in a fragment callback is logged instead of ending the page change
                    // with an exception.
                    Debug.log("View Pager Problem", e);
                }
            }
        });
        
        mPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent motion) {
				boolean consumed = false;
				
				// Every touch except a lift is consumed here, so the pager never sees a down or
				// move and cannot be swiped. On a lift the pager is put back on the antivirus
				// page, the sliding menu is re-enabled, and returning false lets the pager see the
				// lift.
				if(DISABLE_PAGER == true && motion.getAction() == MotionEvent.ACTION_UP) {
		            mPager.setCurrentItem(ANTIVIRUS_FRAGMENT);
		            
					switch(motion.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						slidingMenu.setSlidingEnabled(mPager.getCurrentItem() == ANTIVIRUS_FRAGMENT ? true : false);
						
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						slidingMenu.setSlidingEnabled(true);
						
						break;
					}
					}
				}
				else {
					consumed = true;
				}
				
				return consumed;
			}
        });
        
        // Runs last, after every view is found and wired, since the splash works on the sliding
        // menu and the content views.
        checkFirstUse();
    }
    
    private void checkIfEnabled(ToggleButton button, Configuration config, int apiVersion, String permission) {
    	// Runtime permissions apply above LOLLIPOP_MR1, from API 23, so there the toggle shows on
    	// only when the engine option is on and the permission is held; an enabled option without
    	// storage access shows off. Older systems grant at install, so only the engine state
    	// counts.
    	if(Build.VERSION.SDK_INT > apiVersion) {
    		button.setChecked(Application.getAntivirusEngine().isEnabled(config) && Permissions.hasPermission(this, permission));
    	}
    	else {
    		button.setChecked(Application.getAntivirusEngine().isEnabled(config));
    	}
    }
    
    private void checkFirstUse() {
        // The splash-shown flag defaults to false, so the splash appears on the first launch and
        // not again once the flag is saved.
        if(!Settings.getInstance().getBoolean(Constants.CFG_SPLASH_SHOWN, false)) {
            showSplash();
        }
    }
    
    private void showSplash() {
        try {
            // The flag is saved before the animation starts, so leaving during the splash does not
            // bring it back next time.
            Settings.getInstance().putBoolean(Constants.CFG_SPLASH_SHOWN, true);
        }
        catch(Exception e) {
            
        }
        
        // Sliding stays off while the splash covers the screen and is turned back on when the
        // splash starts fading out.
        slidingMenu.setSlidingEnabled(false);
        
        final View content = findViewById(R.id.mainContent);
        final View splash = findViewById(R.id.splash);
        final View leftLogo = findViewById(R.id.splashLogo_l);
        final View rightLogo = findViewById(R.id.splashLogo_r);
        final View text = findViewById(R.id.splashLogo_text);
        
        // INVISIBLE keeps the content laid out behind the splash, so it can fade in later in
        // place.
        content.setVisibility(View.INVISIBLE);
        splash.setVisibility(View.VISIBLE);
        
        leftLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_leftin));
        rightLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_rightin));
        text.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_fadein));
        
        // Two timed steps: after SPLASH_DELAY the splash starts fading out, and 1000 ms later the
        // content is shown and fades in while the splash is made invisible. The posts go through
        // the text view, so both run on the UI thread.
        text.postDelayed(new Runnable() {
            public void run() {
                slidingMenu.setSlidingEnabled(true);
                
                splash.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.splash_fadeout));
                text.postDelayed(new Runnable() {
                    public void run() {
                        content.setVisibility(View.VISIBLE);
                        
                        splash.setVisibility(View.INVISIBLE);
                        content.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.splash_fadein));
                    }
                }, 1000);
            }
        }, Constants.SPLASH_DELAY);
    }
    
    private void scheduleScan(int listIndex) {
        // These defaults, first run one day ahead, apply to any index outside 0 to 3, with the new
        // Reoccurrence's interval left unchanged.
        int updateValue = 1;
        int updateField = Calendar.DATE;
        Reoccurrence reoccurrence = new Reoccurrence();
        AntivirusEngine engine = Application.getAntivirusEngine();
        
        switch(listIndex) {
        // Index 0 means no schedule: pending scans are cancelled and the method returns before
        // anything is scheduled.
        case 0: {
        	engine.cancelScheduledScans();
        	refreshStatus();
        	
        	return;
        }
        case 1: {
            updateValue = 1;
            updateField = Calendar.DATE;
            // Intervals are in milliseconds: 86,400,000 is 24 × 60 × 60 × 1000, one day, and the
            // weekly value is seven times that.
            reoccurrence.interval = 86400000L;
            
            break;
        }
        case 2: {
            updateValue = 7;
            updateField = Calendar.DATE;
            reoccurrence.interval = 604800000L;
            
            break;
        }
        case 3: {
            updateValue = 1;
            // Monthly puts the first scan one calendar month ahead but repeats every 30 days,
            // 2,592,000,000 ms, so later runs drift away from the calendar date.
            updateField = Calendar.MONTH;
            reoccurrence.interval = 2592000000L;
            
            break;
        }
        }
        
        // The first run is counted from now: choosing weekly schedules it for the same time of day
        // seven days later.
        Calendar scheduled = Calendar.getInstance();
        scheduled.add(updateField, updateValue);
        reoccurrence.first = scheduled;
        
        engine.scheduleScan(reoccurrence);
        refreshStatus();
    }
    
    private void refreshStatus() {
    	
    }
    
    /**
     * Supplies the two pages. It hands out the two fragment instances held by the activity, and
     * keeps those fields on the fragments the pager shows. Any position other than
     * ANTIVIRUS_FRAGMENT maps to the app wall.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
        	// Returns the instance held in the field, so the pager shows the very objects the
        	// activity calls into.
        	Fragment fragment = null;
            
            switch(position) {
            case ANTIVIRUS_FRAGMENT: {
                fragment = antivirusFragment;
                break;
            }
            default: {
                fragment = appWallFragment;
                break;
            }
            }
            
            return fragment;
        }
        
        /**
         * After a recreation the pager hands back the fragments it restored, not getItem's, so the
         * fields are pointed at the fragments actually shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            
            // The test mirrors getItem, ANTIVIRUS_FRAGMENT or else the app wall, so each cast
            // matches the type getItem returns for that position.
            if (position == ANTIVIRUS_FRAGMENT) {
                antivirusFragment = (AntivirusContainerFragment) fragment;
            } else {
                appWallFragment = (AppWallFragment) fragment;
            }
            
            return fragment;
        }
        
        @Override
        public int getCount() {
            // Fixed at two, so positions 0 and 1 are the only ones the pager asks for.
            return FRAGMENT_COUNT;
        }
    }
}
