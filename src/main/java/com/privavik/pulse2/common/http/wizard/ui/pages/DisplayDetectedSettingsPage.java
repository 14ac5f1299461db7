/*
 * Wizard page that lists detected connection settings as radio entries and lets the user pick one,
 * customize settings, or work offline. When the set is null or empty, createControl shows a
 * wrapping message instead of the list, but the Customize and Work Offline buttons are always
 * built. The selectedSettings field is shared: the first entry pre-selects it, radio and entry
 * clicks overwrite it, and the Customize button and getNextPage read it. getNextPage then routes
 * to a credentials page or a confirmation page, and a delayed job refreshes the wizard buttons
 * once the page is up.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;
import com.privavik.pulse2.common.http.wizard.ui.CommWizardDialog;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizard;
import com.privavik.pulse2.common.http.wizard.ui.CommunicationsWizardPage;

import java.util.Set;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class DisplayDetectedSettingsPage extends CommunicationsWizardPage {
  /**
   * Null until populateScrolledComposite pre-selects the first entry, so it stays null when no
   * list is built.
   */
  protected AbstractConnectionSettings    selectedSettings = null;
  private Composite control;
  private Set<AbstractConnectionSettings> viableSettings;
  /**
   * With more than five entries (for example six) the list is placed in a vertically scrolling
   * area; five or fewer are laid out directly in the page.
   */
  private static final int ITEM_LIMIT_TO_SCROLL = 5;
  private Button workOffline;
  
  /**
   * The set is kept as passed and may be null; isViableSettingsValid treats null like an empty
   * set.
   */
  protected DisplayDetectedSettingsPage( IWizard wizard, Set<AbstractConnectionSettings> viableSettings ) {
    super( wizard );
    setDescription(  DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.installer.commwizard.detected.page.description",
                                                                                "Please select a way to connect to Pulse."  ) );
    this.viableSettings = viableSettings;
    
  }

  public void createControl( final Composite parent ) {
    this.control = new Composite( parent, SWT.NONE );
    control.setLayoutData( new GridData( GridData.FILL_BOTH ) );
    control.setLayout( new GridLayout( 1, false ) );
    // The width hint of 500 caps the wrapping label's preferred width, so the long message wraps
    // onto several lines instead of widening the dialog.
    if ( !isViableSettingsValid()  ) {
      
      Label label = new Label( control, SWT.WRAP);
      label.setText( DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.installer.commwizard.no.valid.settings.detected",
                                                                                "Pulse was not able to automatically detect network settings.  At this time, Pulse has been unable to find any viable connections to offer you.  Please enter your network settings manually or opt to work in offline mode." ) );
      GridData layout = new GridData( SWT.FILL, SWT.TOP, true, false );
      layout.widthHint=500;
      label.setLayoutData( layout );
    }
    else {
      Label label = new Label( control, SWT.NONE );
      label.setText( DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.installer.commwizard.detected.select.label.text",
                                                                                "The following network settings were detected. Please select one to continue." ) );
      label.setLayoutData( new GridData() );
      
      // Must run after the control field is assigned, because the list is built as a child of that
      // composite.
      populateScrolledComposite();
    }

    Composite buttonComposite = new Composite( control, SWT.NONE );
    buttonComposite.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, true ) );
    buttonComposite.setLayout( new GridLayout( 2, false ) );
    Button button = new Button( buttonComposite, SWT.PUSH );
    button.setText( DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.commwizard.customize.button.label", "Customize settings" ) );
    button.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
    button.addSelectionListener( new SelectionListener() {

      public void widgetDefaultSelected( SelectionEvent e ) {
      }

      // Opens customization on the current choice, or on the active settings from
      // CommunicationsServices when nothing is selected, as happens when no list was shown.
      public void widgetSelected( SelectionEvent e ) {
        CustomizeSettingsPage page = null;
        if(getSelectedSettings() != null){
          page = new CustomizeSettingsPage( getWizard(), getSelectedSettings() );
        } else{
          page = new CustomizeSettingsPage( getWizard(), CommunicationsServices.getActiveSettings() );
        }
        getContainer().showPage( page );
      }

    } );
    
    workOffline = new Button( buttonComposite, SWT.PUSH );
    workOffline.setText(  DelegatingPropertyService.getInstance().getStringProperty( "com.privavik.pulse.installer.commwizard.work.offline.option.text", "Work Offline" ) );    
    GridData layout = new GridData( SWT.FILL, SWT.CENTER, true, false );
    workOffline.setLayoutData( layout);
    
    workOffline.addSelectionListener( new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {   
      }
      public void widgetSelected(SelectionEvent e) {
        // The flag is set before updateButtons so the container re-reads page state with offline
        // mode on; the dialog is closed only when the container is a CommWizardDialog.
        setWorkOfflineSelected( true );
        getContainer().updateButtons(); //Force reexamination of buttons
        if(getContainer() instanceof CommWizardDialog ){
          ((CommWizardDialog)getContainer()).close();
        }
      }
    } );



    setControl( this.control );
    
    /*
     * Re-evaluate the wizard buttons shortly after the page has been shown.
     */
    Job job = new Job( "Enable next" ) {

      // Job bodies run off the UI thread, and updateButtons touches widgets, so the call is posted
      // to the display thread with asyncExec.
      protected IStatus run( IProgressMonitor monitor ) {
        Display.getDefault().asyncExec(new Runnable(){

          public void run() {
            getContainer().updateButtons();
          }});
        return Status.OK_STATUS;
      }
    };
    job.setSystem( true );
    job.setUser( false );
    // Scheduled 250 ms after creation, so the refresh happens after the container has finished
    // showing the page.
    job.schedule( 250 );
  }
  public AbstractConnectionSettings getSelectedSettings() {
    return selectedSettings;
  }

 
  private void populateScrolledComposite(){
    Composite panel = null;
    ScrolledComposite scrolledComposite = null;
    if(viableSettings.size() >ITEM_LIMIT_TO_SCROLL){
      scrolledComposite = new ScrolledComposite( control, SWT.BORDER| SWT.V_SCROLL );
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true );
      scrolledComposite.setLayoutData( data );
      scrolledComposite.setExpandHorizontal( true );
      scrolledComposite.setExpandVertical( true );
      // The colour is a native resource, so the dispose listener frees it together with the
      // scrolled composite.
      final Color background = new Color(Display.getCurrent(),100,100,250);
      scrolledComposite.setBackground( background );
      scrolledComposite.addDisposeListener( new DisposeListener() {
        public void widgetDisposed( DisposeEvent e ) {
          background.dispose();
        }
      } );
      scrolledComposite.setAlwaysShowScrollBars( true );
      panel = new Composite(scrolledComposite, SWT.NONE );
      // The scrolled composite shows this panel as its content; setMinSize below gives it the size
      // it needs to scroll.
      scrolledComposite.setContent( panel );
    }else{
      panel = new Composite( control, SWT.NONE );
    }
    
    
    // Two columns hold a radio button and its settings entry side by side, one row per setting.
    GridLayout layout = new GridLayout( 2, false );
    layout.verticalSpacing=0;
    layout.horizontalSpacing=0;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    panel.setLayout( layout );
    
    GridData gridData = new GridData( );
    gridData.grabExcessHorizontalSpace = true;
    gridData.verticalIndent = 12;
    panel.setLayoutData( gridData );
    
    // Only the first setting in the set's iteration order is pre-selected, and that pre-selection
    // marks the page complete.
    boolean selectedOne = false;
    for(final AbstractConnectionSettings settings :viableSettings ){
      final Button b = new Button(panel, SWT.RADIO);
      GridData layoutData = new GridData();
      layoutData.horizontalIndent = 10;
      b.setLayoutData(  layoutData );
      b.addSelectionListener( new SelectionListener(){

        public void widgetDefaultSelected( SelectionEvent e ) {
        }

        public void widgetSelected( SelectionEvent e ) {
          // The button's data is attached at the end of each loop pass, which is before any click
          // can reach this listener.
          selectedSettings = (AbstractConnectionSettings) b.getData();
          setPageComplete( true );
          getContainer().updateButtons(); //Force reexamination of buttons
        }});
      if(!selectedOne){
        b.setSelection( true );
        selectedOne = true;
        selectedSettings = settings;
        setPageComplete( true );
        getContainer().updateButtons(); //Force reexamination of buttons
      }
      
      GridData data = new GridData();
      data.horizontalIndent=10;
      data.horizontalAlignment = SWT.LEFT;
      data.verticalAlignment = SWT.CENTER;
      data.grabExcessHorizontalSpace = true;
      data.grabExcessVerticalSpace = false;
      // Each entry shows one setting and carries it as data, the same object its radio button
      // carries.
      final ConnectionSettingsComposite settingsComposite = new ConnectionSettingsComposite( panel, getImageSupplier() );
      settingsComposite.updateConnectionSettings( settings );
      settingsComposite.setLayoutData( data );
      settingsComposite.setData( settings );
      // A click on an entry selects its setting, then sets the radio buttons by hand, because
      // programmatic setSelection does not clear the other radios in the group.
      settingsComposite.addListener( SWT.MouseDown, new Listener(){
        public void handleEvent( Event event ) {
          selectedSettings = (AbstractConnectionSettings) settingsComposite.getData();
          /**
           * Select the appropriate radio button.
           */
          Composite parent = settingsComposite.getParent();
          Control controls[] = parent.getChildren();
          for(Control c : controls){
            if(c instanceof Button){
              Button button = (Button)c;
              // Identity comparison works because each button and its entry hold the same settings
              // instance.
              if(button.getData() == settingsComposite.getData() ){
                button.setSelection( true );
              }
              else{
                button.setSelection( false );
              }
            }
          }
          
        }});
      b.setData( settings );
    }
    // The entries keep their full height in the scrolled area, which scrolls to those below.
    if ( scrolledComposite != null ) {
      scrolledComposite.setMinSize( panel.computeSize( SWT.DEFAULT, SWT.DEFAULT ) );
    }
   
    
    
  }
  /**
   * Returns false for a null or empty set; true once at least one setting was detected.
   */
  private boolean isViableSettingsValid(){
    if(viableSettings == null || viableSettings.size() == 0){
      return false;
    }
    return true;
  }
  /**
   * Next is enabled whenever any setting was detected; it does not depend on page completion.
   */
  public boolean canFlipToNextPage() {
    return isViableSettingsValid();
  }

  /**
   * Builds a new page on each call; it returns null when the set is empty.
   */
  public IWizardPage getNextPage() {
    if(canFlipToNextPage() ){
      // Assumes createControl has run, since only the pre-selection there makes selectedSettings
      // non-null when the set is non-empty.
      IProxyData data = selectedSettings.selectProxy();
      // Credentials are asked for only when a proxy is chosen, that proxy needs authentication,
      // and the serializer has none cached for it; any other case goes straight to the
      // confirmation page.
      if ( data != null  
        && selectedSettings.isProxyRequiringAuth( data )  
        && !ConnectionSettingsSerializer.hasCachedCredentials( data )) {
          return new CredentialsEntryPage( getWizard(), selectedSettings );
      }
      return new DisplaySelectedSettingsPage( getWizard(), selectedSettings, true );
    }
    return null;
    }

  /**
   * Inside a CommunicationsWizard, Back goes to the wizard's first page rather than the page
   * recorded by the container.
   */
  public IWizardPage getPreviousPage() {
    IWizard wizard = getWizard();

    if ( wizard == null )
      return super.getPreviousPage();

    if ( wizard instanceof CommunicationsWizard )
      return ( (CommunicationsWizard) wizard ).getFirstPage();

    return super.getPreviousPage();
  }

  public boolean performBack(){
    // Uses the superclass's recorded previous page, not the overridden one, so an AutoConfigPage
    // that led here clears its autodetection results before the wizard goes back.
    final IWizardPage previousPage = super.getPreviousPage();
    if(previousPage instanceof AutoConfigPage){
      ((AutoConfigPage)previousPage).resetAutodetectionResults();
    }
    return super.performBack();
  }
  
  @Override
  public boolean performFinish() {
    return true;
  }

}
