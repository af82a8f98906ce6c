/*
 * Shows a modal Swing dialog that collects an application-server host, a local instance or
 * cluster, a web server type, and its directory or IIS site, then installs a web server connector
 * for that choice. Building the panels reads local instance and cluster lists from XML files and,
 * when "IIS" is supported, the configurable sites. Every choice is written into one shared
 * WebServerInfo, which the listeners, the advanced dialog and the installer all read. Pressing OK
 * starts AddConfigThread, which looks up the host through CIJndi, checks the directory, asks about
 * restarting, runs a WebServerInstaller and registers the result with the owning ConfigFrame. The
 * same dialog serves editing, where isAdd is false and installConnector and addConfig are skipped.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.CIJndi;
import com.adobe.coldfusion.connector.connectorinstaller.CIUtil;
import com.adobe.coldfusion.connector.connectorinstaller.ConfigParser;
import com.adobe.coldfusion.connector.connectorinstaller.ConnectorInstallerException;
import com.adobe.coldfusion.connector.connectorinstaller.IISWebSites;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerException;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInstaller;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerState;
import com.adobe.coldfusion.connector.connectorinstaller.WebSite;
import com.adobe.coldfusion.connector.connectorinstaller.Win32Handler;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AddConfigDialog extends JDialog {

   /**
    * Title chosen per mode in initDialog from the Add or Edit resource key.
    */
   String WINDOW_TITLE;

   private static final String APPSERVER_PANEL_TITLE = RB.getString(AddConfigDialog.class, "Add.AppServerPanelTitle");
   private static final String WEBSERVER_PANEL_TITLE = RB.getString(AddConfigDialog.class, "Add.WebServerPanelTitle");

   private static final String DIR_DIALOG_TITLE = RB.getString(AddConfigDialog.class, "Add.DirDialogTitle");
   private static final String DIR_DIALOG_BUTTON = RB.getString(AddConfigDialog.class, "Add.DirDialogButton");

   private static final String WEBSERVER_LABEL = RB.getString(AddConfigDialog.class, "Add.WebServerLabel");
   private static final String WEBSERVER_DIR_LABEL = RB.getString(AddConfigDialog.class, "Add.WebServerDirLabel");
   private static final String WEBSITE_LABEL = RB.getString(AddConfigDialog.class, "Add.WebSiteLabel");
   private static final String AP_WEBSITE_LABEL = RB.getString(AddConfigDialog.class, "Add.WebSiteLabel1");
   private static final String APPSERVER_HOST_LABEL = RB.getString(AddConfigDialog.class, "Add.AppServerHostLabel");

   private static final String INSTANCE_NAME_LABEL =
           RB.getString(AddConfigDialog.class, "Add.AppServerInstanceLabel");

   private static final String CLUSTER_NAME_LABEL =
           RB.getString(AddConfigDialog.class, "Add.AppServerClusterLabel");

   private static final String HOST_PROMPT = RB.getString(AddConfigDialog.class, "Add.HostPrompt");

   private static final String W64_LABEL = RB.getString(AddConfigDialog.class, "Add.W64Label");
   /**
    * Added to the panel only on the "intel-win64" and "sparc-solaris64" platforms; its state is
    * copied into wsInfo through setWS32, and it is enabled only while "IIS" is selected.
    */
   private JCheckBox w64CheckBox = new JCheckBox(W64_LABEL);

   //add tooltips
   private static final String IIS_PROMPT = RB.getString(AddConfigDialog.class, "Add.IISPrompt");
   private static final String APACHE_PROMPT = RB.getString(AddConfigDialog.class, "Add.ApachePrompt");
   private static final String IPLANET_PROMPT = RB.getString(AddConfigDialog.class, "Add.NESPrompt");
   private static final String WEB_SERVER_PROMPT = RB.getString(AddConfigDialog.class, "Add.WebServerPrompt");

   private static final String CHOOSE_DIR_BUTTON = RB.getString(AddConfigDialog.class, "Add.ChooseDirButton");
   private static final String ADVANCED_BUTTON = RB.getString(AddConfigDialog.class, "Add.AdvancedButton");
   private static final String OK_BUTTON = RB.getString(AddConfigDialog.class, "Add.OkButton");
   private static final String CANCEL_BUTTON = RB.getString(AddConfigDialog.class, "Add.CloseButton");
   /**
    * Both file names are resolved in the parent folder of CIUtil.getJRunDir(); clusterFile
    * supplies the cluster list and instanceFile the server instances.
    */
   private static final String clusterFile = "cluster.xml";
   private static final String instanceFile = "instances.xml";

   private JLabel webServerLbl = new JLabel(WEBSERVER_LABEL);
   private JComboBox webServerCombo;
   private JLabel webServerDirLbl = new JLabel(WEBSERVER_DIR_LABEL);
   private JTextField webServerDirFld = new JTextField(25);
   private JButton chooseDirButton = new JButton(CHOOSE_DIR_BUTTON);
   private JLabel webSiteLbl = new JLabel(WEBSITE_LABEL);
   private JLabel webSiteLbl1 = new JLabel(AP_WEBSITE_LABEL);
   private JComboBox webSiteCombo;
   /**
    * Summary label with total and configurable site counts; it stays null when the IIS sites could
    * not be read, and later code checks for null before using it.
    */
   private JLabel websiteInfo;
   private JLabel appServerHostLbl = new JLabel(APPSERVER_HOST_LABEL);
   /**
    * Prefilled with "localhost"; an empty value blocks OK and is restored or replaced before use.
    */
   private JTextField appServerHostFld = new JTextField("localhost", 20);

   private JLabel appServerInstanceLbl = new JLabel(INSTANCE_NAME_LABEL);
   private JLabel appServerClusterLbl = new JLabel(CLUSTER_NAME_LABEL);
   private JComboBox instanceCombo;
   private JComboBox clusterCombo;
   private JButton advanceButton = new JButton(ADVANCED_BUTTON);
   private JButton okButton = new JButton(OK_BUTTON);
   private JButton cancelButton = new JButton(CANCEL_BUTTON);
   /**
    * False in Edit mode, which makes AddConfigThread skip installConnector and frame.addConfig.
    */
   private boolean isAdd = true;

   private JPanel appServerPanel;
   private JPanel webServerPanel;
   private JPanel buttonsPanel;
   private TitledBorder webServerBorder;

   /**
    * Starts at the root folder and is shared with AdvDialog, so both dialogs use the same chooser
    * instance.
    */
   private JFileChooser chooser = new JFileChooser("/");

   /**
    * Shared model of the configuration: created in initDialog in Add mode, passed in for Edit,
    * filled in by the listeners and AdvDialog, and finally handed to WebServerInstaller and the
    * frame.
    */
   private WebServerInfo wsInfo;
   private ConfigFrame frame;
   /**
    * Result of the last successful CIJndi lookup; compared with the current host and server name
    * to skip repeat lookups, and used to put the host text back after a failed or blank entry.
    */
   private CIJndi hostInfo;
   private String IISWebRoot;
   /**
    * Set when no IIS site could be listed, so setWebServer never re-enables the placeholder entry
    * in webSiteCombo.
    */
   private boolean iisDisabled = false;

   //required for the "Add button:
   public AddConfigDialog(ConfigFrame frame)
   {
      // Modal and owned by the frame, so the frame is blocked while this dialog is open.
      super(frame, true);

      initDialog(frame, true);

      //look up the app server info for the default host:
      try
      {
         // Passing false makes a blank host return quietly instead of throwing; a failed lookup is
         // shown as a message and the dialog still opens.
         getAppServerProperties(false);
      }
      catch (Exception e)
      {
         CIGuiUtil.showMessage(this, e.getLocalizedMessage());
      }
      // Enter triggers OK only when the fields already allow it; otherwise Enter goes to the close
      // button.
      boolean okEnabled = setOkButtonEnabled();
      if( okEnabled )
         getRootPane().setDefaultButton(okButton);
      else
         getRootPane().setDefaultButton(cancelButton);

   }

   //required for the "Edit button:
   public AddConfigDialog(ConfigFrame frame, WebServerInfo wsInfo)
   {
      super(frame, true);
      // wsInfo must be stored before initDialog, because the panel builders and comparators read
      // it and Edit mode does not create a new one.
      this.wsInfo = wsInfo;

      initDialog(frame, false);
      // shows the configuration's web server folder, host and server instance
      webServerDirFld.setText(wsInfo.getWebServerDir());
      appServerHostFld.setText(wsInfo.getHostname());
      // The listeners are already attached, so selecting the instance here also runs the instance
      // listener, which writes the name into wsInfo.
      instanceCombo.setSelectedItem(wsInfo.getInstancename());
   }


   /**
    * Builds the layout for either mode; in Add mode it first creates a fresh WebServerInfo with
    * the IIS filter turned on, so the panels below have a model to read and fill.
    */
   private void initDialog(ConfigFrame frame, boolean isAdd)
   {
      this.frame = frame;
      this.isAdd = isAdd;
      if (isAdd)
      {
         WINDOW_TITLE = RB.getString(this, "Add.WindowTitle");
         wsInfo = new WebServerInfo();
         wsInfo.setUseIISFilter(true);
      }
      else
         WINDOW_TITLE = RB.getString(this, "Edit.WindowTitle");

      setTitle(WINDOW_TITLE);

      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      Container contentPane = getContentPane();
      GridBagLayout rootGrid = new GridBagLayout();
      contentPane.setLayout(rootGrid);

      GridBagConstraints rootCons = new GridBagConstraints();
      rootCons.fill = GridBagConstraints.BOTH;
      rootCons.ipady = 10;
      rootCons.ipadx = 0;

      // The panels must be built before setTabOrder and addUIListeners, because the combo boxes
      // those methods use are created inside the panel builders.
      appServerPanel = getAppServerPanel();
      rootCons.gridy = 1;
      rootCons.anchor = GridBagConstraints.EAST;
      rootGrid.setConstraints(appServerPanel, rootCons);
      contentPane.add(appServerPanel);

      webServerPanel = getWebServerPanel();
      rootCons.gridy = 2;
      rootGrid.setConstraints(webServerPanel, rootCons);
      contentPane.add(webServerPanel);

      buttonsPanel = getButtonsPanel();
      rootCons.gridy = 3;
      rootGrid.setConstraints(buttonsPanel, rootCons);
      contentPane.add(buttonsPanel);
      pack();
      setTabOrder();
      addUIListeners();

   }


   /**
    * Lays out the host, instance and cluster rows and fills the instance and cluster combos from
    * the XML files; any failure while reading either file is ignored and leaves that list empty.
    */
   private JPanel getAppServerPanel()
   {
      JPanel appServerPanel = new JPanel();
      CIGuiUtil.SetTitledBorder(appServerPanel, APPSERVER_PANEL_TITLE);
      appServerHostLbl.setToolTipText(HOST_PROMPT);

      appServerPanel.setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx = 1;
      gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(10, 10, 10, 10);

      appServerPanel.add(appServerHostLbl, gbc);

      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(10, 0, 10, 10);
      appServerPanel.add(appServerHostFld, gbc);


      gbc.gridx = 1;
      gbc.gridy = 3;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 10, 10, 10);
      appServerPanel.add(appServerInstanceLbl, gbc);

      ArrayList instances = new ArrayList();
      try
      {
         String jrundir = CIUtil.getJRunDir();
         // The config folder is the parent of the JRun directory, and the file is parsed only if
         // it exists.
         String configdir = (new File(jrundir)).getParent();
         String instanceXml = configdir + File.separator + instanceFile;
         if ((new File(instanceXml)).exists() == true) {
            ConfigParser cp = new ConfigParser(instanceXml);
            Map instanceMap = cp.doServerList();
            Set keys = instanceMap.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext() == true) {
               String instanceName = (String) iter.next();
               Map map = (Map) instanceMap.get(instanceName);
               String remote = (String) map.get("remote");
               // parseBoolean treats anything but a case-insensitive "true", including a missing
               // "remote" entry, as false, so only local instances are listed.
               if (Boolean.parseBoolean(remote) == false) {
                  instances.add(instanceName);
               }
            }
         }
      }
      catch (Exception e) {
      }
      // sort it
      Collections.sort(instances, new Comparator() {
         // Orders the running instance first, then "cfusion", then the rest by lowercase name; for
         // example, with running instance "beta", the list "Alpha", "cfusion", "beta" sorts to
         // "beta", "cfusion", "Alpha".
         public int compare(Object object1, Object object2) {
            String instance1 = (String) object1;
            String instance2 = (String) object2;
            if (instance1.equals(wsInfo.getRunningInstanceName())) {
               return -1;
            } else if (instance2.equals(wsInfo.getRunningInstanceName())) {
               return 1;
            } else if (instance1.equals("cfusion")) {
               return -1;
            } else if (instance2.equals("cfusion")) {
               return 1;
            } else {
               return instance1.toLowerCase().compareTo(instance2.toLowerCase());
            }
         }
      });

      instanceCombo = new JComboBox();
      int i = 0;
      for (i = 0; i < instances.size(); i++) {
         instanceCombo.addItem(instances.get(i));
      }
      // JComboBox rejects index 0 on an empty model, so the first instance is selected only when
      // at least one local instance is listed.
      if (instanceCombo.getItemCount() > 0)
         instanceCombo.setSelectedIndex(0);

      gbc.gridx = 2;
      gbc.insets = new Insets(0, 0, 10, 10);
      appServerPanel.add(instanceCombo, gbc);

      gbc.gridx = 1;
      gbc.gridy = 5;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(0, 10, 10, 10);
      appServerPanel.add(appServerClusterLbl, gbc);

      ArrayList clusters = new ArrayList();
      try {
         String jrundir = CIUtil.getJRunDir();
         String configdir = (new File(jrundir)).getParent();
         String clusterXml = configdir + File.separator + clusterFile;
         if ((new File(clusterXml)).exists() == true) {
            ConfigParser cp = new ConfigParser(clusterXml);
            Map clusterMap = cp.doClusterList();
            // The whole cluster map is stored in wsInfo, including clusters the combo leaves out.
            wsInfo.setClusterMap(clusterMap);
            // only want clusters that have at least on instance
            Set keys = clusterMap.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext() == true) {
               String clusterName = (String) iter.next();
               Map map = (Map) clusterMap.get(clusterName);
               ArrayList servers = (ArrayList) map.get("serverlist");
               // A missing or empty serverlist drops the cluster from the combo.
               if ((servers != null) && (servers.size() > 0)) {
                  clusters.add(clusterName);
               }
            }
         }
      }
      catch (Exception e) {
      }
      // sort it
      Collections.sort(clusters, new Comparator() {
         // Case-insensitive order, so "beta" sorts before "Gamma".
         public int compare(Object object1, Object object2) {
            String cluster1 = (String) object1;
            String cluster2 = (String) object2;
            return cluster1.toLowerCase().compareTo(cluster2.toLowerCase());
         }
      });

      clusterCombo = new JComboBox();
      // The leading empty item means no cluster; the cluster listener treats a blank choice as
      // using the selected instance instead.
      clusterCombo.addItem("");
      for (i = 0; i < clusters.size(); i++) {
         clusterCombo.addItem(clusters.get(i));
      }
      // Index 0 always exists here because the empty item was added first.
      clusterCombo.setSelectedIndex(0);
      gbc.gridx = 2;
      gbc.insets = new Insets(0, 0, 10, 10);
      gbc.anchor = GridBagConstraints.WEST;
      appServerPanel.add(clusterCombo, gbc);

      // Only the empty item is present, so there is no usable cluster and the row is disabled.
      if (clusterCombo.getItemCount() == 1) {
         appServerClusterLbl.setEnabled(false);
         clusterCombo.setEnabled(false);
      }

      return appServerPanel;
   }

   /**
    * Lays out the web server type, its directory, the IIS site choice with its counts, the
    * optional 64-bit box and the advanced button; rows after the directory row are placed by
    * incrementing gridy, so rows that are left out leave no gap.
    */
   private JPanel getWebServerPanel()
   {
      JPanel webServerPanel = new JPanel(true);
      webServerBorder = CIGuiUtil.SetTitledBorder(webServerPanel, WEBSERVER_PANEL_TITLE);
      webServerBorder.setTitleColor(CIGuiUtil.getJRunLightColor());

      webServerPanel.setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      // The server names come from wsInfo; the first one is selected and applied before the site
      // combo exists.
      webServerCombo = new JComboBox(wsInfo.getSupportedWebServers());
      if (webServerCombo.getItemCount() > 0)
         webServerCombo.setSelectedIndex(0);
      try
      {
         // webSiteCombo is still null at this point, so only the tooltips and directory controls
         // are set; a failure is ignored and the panel is still built.
         setWebServer();
      } catch (Exception e)
      {
      }
      //deal with the websites only if they have IIS:
      if (wsInfo.isSupportedWebServer("IIS"))
      {
         webSiteCombo = new JComboBox();
         try
         {
            boolean globalSitePresent = false;
            // The global site's name is listed as well; globalSitePresent only records that it
            // exists.
            IISWebSites webSites = new IISWebSites(true);
            ListIterator iter = webSites.getConfigurable().listIterator();
            ArrayList sites = new ArrayList();
            WebSite site;
            while (iter.hasNext())
            {
               site = (WebSite) iter.next();
               //only use the site name, not the web root dir
               sites.add(site.getSiteName());
               if (site.isGlobalSite())
                  globalSitePresent = true;
            }
            
            int noOfWebSites = sites.size();
            // With a global site, more than two names are needed for the individual option, since
            // one of them is the global entry; without one, more than one is enough. For example,
            // a global site plus sites A and B gives 3 > 2, so the option is added.
            boolean allIndividuallyRequired = globalSitePresent ? noOfWebSites > 2 : noOfWebSites > 1;
                // if more than one, then we need to add the option to do them all individually
            if (noOfWebSites == 0)
            {
               CIGuiUtil.showWarningMessage(this, RB.getString(CIUtil.class, "CI.IISWebServerUnconfigurable"));
            }
            else
            {
               //sort the list (so that All Sites is listed at the top of the list, for CF)
               Collections.sort(sites, new Comparator() {
                        // The entry equal to the all-sites tag sorts first and the rest follow by
                        // lowercase name, so inserting at index 1 places the individual option
                        // right after that tag.
                        public int compare(Object object1, Object object2) {
                           String site1 = (String) object1;
                           String site2 = (String) object2;
                           if (site1.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) {
                              return -1;
                           } else if (site2.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) {
                              return 1;
                           } else {
                              return site1.toLowerCase().compareTo(site2.toLowerCase());
                           }
                        }
                  }); 

               // Always put the All Sites option at the top. If there is a Global Site, then put the
               // "All Individually" tag second, otherwise first:
               if (allIndividuallyRequired)
               {
                  //if there's a Global Site, then put this as the second option. otherwise the first option:
                  if (globalSitePresent) {
                     sites.add(1, RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag")); // put it as the second option
                  }
                  else
                     sites.add(0, RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag")); // put it as the first option
               }

               // populate the combo box
               for( int i = 0 ; i < sites.size(); i++)
               {
                  webSiteCombo.addItem(sites.get(i));
               }

               // The total is one less than the size of getAllSites(), and the configurable count
               // leaves out the global entry; for example, 3 listed names with a global site
               // present gives 2.
               int totalWebsites = webSites.getAllSites().size() - 1;
               int configurableWebsites = (globalSitePresent) ? (noOfWebSites - 1) : noOfWebSites;

               // The label text is HTML, so the counts can appear in bold inside italic text.
               StringBuilder infoString = new StringBuilder();
               infoString.append("<html><i>");
               infoString.append(RB.getString(AddConfigDialog.class, "Add.WebSiteInfo.TotalWebsites"));
               infoString.append(": <b>").append(totalWebsites).append("</b> ");
               infoString.append(RB.getString(AddConfigDialog.class, "Add.WebSiteInfo.ConfigurableWebsites"));
               infoString.append(": <b>").append(configurableWebsites).append(" </b></i></html>");

               websiteInfo = new JLabel(infoString.toString());

            }
         }
         catch (ConnectorInstallerException pie)
         {
            // Installer errors are shown as a warning and any other exception is ignored; in both
            // cases the combo contents are checked below.
            CIGuiUtil.showWarningMessage(this, pie);
         }
         catch (Exception e)
         {
         }

         // An empty combo gets a single placeholder item and is disabled; iisDisabled then keeps
         // it disabled when the server type changes.
         if (webSiteCombo.getItemCount() > 0)
         {
            webSiteCombo.setSelectedIndex(0);
         }
         else
         {
            webSiteCombo.addItem(RB.getString(AddConfigDialog.class, "Add.NoWebSitesGuiTag"));
            webSiteCombo.setEnabled(false);
            iisDisabled = true;
         }
      }

      gbc.gridx = 1;
      gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = new Insets(10, 10, 10, 10);
      webServerPanel.add(webServerLbl, gbc);
      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(10, 0, 10, 0);
      webServerPanel.add(webServerCombo, gbc);

      gbc.gridx = 1;
      gbc.gridy = 2;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(0, 10, 10, 10);
      webServerPanel.add(webServerDirLbl, gbc);
      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 10, 0);
      webServerPanel.add(webServerDirFld, gbc);
      chooseDirButton.setMargin(new Insets(0, 0, 0, 0));
      gbc.gridx = 3;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 5, 10, 10);
      webServerPanel.add(chooseDirButton, gbc);

      // The site row exists only when IIS is supported, and the summary row only when the site
      // counts were read.
      if (webSiteCombo != null)
      {
         gbc.gridx = 1;
         gbc.gridy++;
         gbc.anchor = GridBagConstraints.EAST;
         gbc.insets = new Insets(0, 10, 10, 10);
         webServerPanel.add(webSiteLbl, gbc);

         gbc.gridx = 2;
         gbc.anchor = GridBagConstraints.WEST;
         gbc.insets = new Insets(0, 0, 10, 0);
         webServerPanel.add(webSiteCombo, gbc);

         if( websiteInfo != null )
         {
            gbc.gridx = 2;
            gbc.gridy++;
            // gridwidth 2 stays set for every row added after this one.
            gbc.gridwidth = 2;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(0, 0, 10, 0);
            webServerPanel.add(websiteInfo, gbc);
         }
      }

      // The 64-bit row is added only for these two platform codes.
      if (wsInfo.getPlatform().equals("intel-win64") || wsInfo.getPlatform().equals("sparc-solaris64")) {
         gbc.gridx = 2;
         gbc.gridy++;
         gbc.gridwidth = 2;
         gbc.anchor = GridBagConstraints.WEST;
         gbc.insets = new Insets(0, 0, 10, 0);
         webServerPanel.add(w64CheckBox, gbc);
      }

      gbc.gridx = 2;
      gbc.gridy++;
      gbc.gridwidth = 2;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(0, 10, 10, 10);
      // The advanced button always lands on the last row, after whichever optional rows were
      // added.
      webServerPanel.add(advanceButton, gbc);

      return webServerPanel;
   }

   private JPanel getButtonsPanel()
   {
      // OK and close are right-aligned.
      JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttonsPanel.add(okButton);
      buttonsPanel.add(Box.createHorizontalStrut(15)); // a spacer
      buttonsPanel.add(cancelButton);
      return buttonsPanel;
   }

   /**
    * Chains focus from the host field through the combos, the directory, the site choice and the
    * buttons, back to the host field; the site combo is skipped when it was never created.
    */
   private void setTabOrder()
   {
      appServerHostFld.setNextFocusableComponent(instanceCombo);
      instanceCombo.setNextFocusableComponent(clusterCombo);
      clusterCombo.setNextFocusableComponent(webServerCombo);
      webServerCombo.setNextFocusableComponent(webServerDirFld);
      webServerDirFld.setNextFocusableComponent(chooseDirButton);
      if (webSiteCombo != null)
      {
         chooseDirButton.setNextFocusableComponent(webSiteCombo);
         webSiteCombo.setNextFocusableComponent(advanceButton);
      }
      else
      {
         chooseDirButton.setNextFocusableComponent(advanceButton);
      }
      advanceButton.setNextFocusableComponent(okButton);
      okButton.setNextFocusableComponent(cancelButton);
      cancelButton.setNextFocusableComponent(appServerHostFld);
   }

   /**
    * Converts the selected display name into a server code stored in wsInfo, then sets tooltips
    * and enables controls for that code; the declared ConnectorInstallerException is left for
    * callers to show or ignore.
    */
   private void setWebServer() throws ConnectorInstallerException
   {
      String wsCode = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
      wsInfo.setWebServer(wsCode);
      webServerLbl.setToolTipText(WEB_SERVER_PROMPT);
      boolean isIIS = false;
      boolean isApache = false;
      if( wsCode.equals("IIS") )
      {
         webSiteLbl.setToolTipText(IIS_PROMPT);
         isIIS = true;
      }
      else if( wsCode.equals("Apache") )
      {
         webServerDirLbl.setToolTipText(APACHE_PROMPT);
         webServerDirFld.setToolTipText(APACHE_PROMPT);
         chooseDirButton.setToolTipText(APACHE_PROMPT);
         webSiteLbl1.setToolTipText(APACHE_PROMPT);
         isApache = true;
      }
      else if( wsCode.equals("SunJWS") )
      {
         webServerDirLbl.setToolTipText(IPLANET_PROMPT);
         webServerDirFld.setToolTipText(IPLANET_PROMPT);
         chooseDirButton.setToolTipText(IPLANET_PROMPT);
      }

      // IIS is configured by site rather than by directory, so the directory label, field and
      // chooser are disabled for it and enabled for every other code.
      webServerDirLbl.setEnabled(!isIIS);
      CIGuiUtil.setTextEnable(webServerDirFld, !isIIS);
      chooseDirButton.setEnabled(!isIIS);
      // Prefills the Apache directory on "Mac OS X", overwriting any typed value.
      if( isApache && wsInfo.getOSName().equals("Mac OS X") )
         webServerDirFld.setText("/etc/apache2");

      if (webSiteCombo != null)
      {
         webSiteLbl.setEnabled(isIIS);
         // iisDisabled keeps the placeholder combo disabled even when IIS is chosen.
         if( !iisDisabled )
            webSiteCombo.setEnabled(isIIS);
         // The 64-bit box is enabled only for IIS, although it is added to the panel only on the
         // 64-bit platforms.
         w64CheckBox.setEnabled(isIIS);
         if( websiteInfo != null )
            websiteInfo.setEnabled(isIIS);
      }
   }

   /**
    * Wires the buttons, fields and combos; most handlers write the choice into wsInfo and then
    * re-check the OK button.
    */
   private void addUIListeners()
   {
      okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae)
         {
            // The install runs on its own thread so this handler returns at once; each click
            // starts a new thread.
            AddConfigThread addTh = new AddConfigThread();
            addTh.start();
         }
      });
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae)
         {
            AddConfigDialog.this.dispose();
         }
      });

      chooseDirButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae)
         {
            // Only directories can be picked, and the path is stored only when the selection is an
            // existing directory.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle(DIR_DIALOG_TITLE);
            chooser.setForeground(CIGuiUtil.getJRunColor());
            int returnVal = chooser.showDialog(AddConfigDialog.this, DIR_DIALOG_BUTTON);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
               File file = chooser.getSelectedFile();
               if (file.isDirectory())
               {
                  webServerDirFld.setText(file.getAbsolutePath());
                  setOkButtonEnabled();
               }
            }
         }
      });

      // re-check the OK button when focus leaves the field or enter is pressed:
      webServerDirFld.addFocusListener(new java.awt.event.FocusListener()
      {
         public void focusGained(FocusEvent evt)
         {
         }

         public void focusLost(FocusEvent evt)
         {
            // Temporary focus loss, such as switching to another window, is ignored; only a real
            // move away re-checks OK.
            if (evt.isTemporary())
               return;
            setOkButtonEnabled();
         }
      });

      webServerDirFld.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            setOkButtonEnabled();
         }
      });

      advanceButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae)
         {
            // AdvDialog receives the same wsInfo and chooser, so its changes go straight into the
            // configuration being built.
            AdvDialog dlg = new AdvDialog(AddConfigDialog.this, wsInfo, chooser);
            dlg.setLocationRelativeTo(AddConfigDialog.this);
            dlg.setVisible(true);
         }
      });

      webServerCombo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            try
            {
               // The new server type is applied first, because OK depends on whether the directory
               // field is enabled afterwards.
               setWebServer();
               setOkButtonEnabled();
            } catch (Exception e)
            {
               CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
            }
         }
      });

      instanceCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
               try
               {
                  // Writes the selection straight into wsInfo; getAppServerProperties later uses
                  // this name when no cluster is chosen.
                  wsInfo.setInstancename((String) instanceCombo.getSelectedItem());
               } catch (Exception e)
               {
                  CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
               }
            }
         });

      clusterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
               try
               {
                  // Whitespace is trimmed, so a blank-looking name counts as no cluster.
                  String clusterName = ((String) clusterCombo.getSelectedItem()).trim();
                  if (clusterName.equals("")) {
                     appServerInstanceLbl.setEnabled(true);
                     instanceCombo.setEnabled(true);
                  }
                  else {
                     appServerInstanceLbl.setEnabled(false);
                     // setSelectedIndex runs the instance listener, which stores the first
                     // instance; setting the instance name to empty afterwards overrides that, so
                     // a cluster choice leaves no instance name in wsInfo.
                     if (instanceCombo.getItemCount() > 0)
                        instanceCombo.setSelectedIndex(0);
                     instanceCombo.setEnabled(false);
                     wsInfo.setInstancename("");
                  }
                  // Stored in both cases, so an empty string marks that no cluster is used.
                  wsInfo.setClustername(clusterName);
               } catch (Exception e)
               {
                  CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
               }
            }
         });

      appServerHostFld.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            try
            {
               // Pressing Enter in the host field looks the host up again; a failure is shown and
               // the field is restored by getAppServerProperties.
               getAppServerProperties(false);
               setOkButtonEnabled();
            } catch (Exception e)
            {
               CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
            }
         }
      });

      w64CheckBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            // Copies the checkbox state into wsInfo each time it is toggled.
            wsInfo.setWS32(w64CheckBox.isSelected());
         }
      });
   }

   /**
    * Enables OK when the host field is non-empty, at least one server type exists, and either the
    * directory field is enabled and non-empty or the site combo exists and is enabled. For
    * example, with IIS chosen the directory field is disabled, so an enabled site combo is enough.
    * Returns the state it set.
    */
   private boolean setOkButtonEnabled()
   {
      boolean enabled = false;

      if ( webServerCombo.getSelectedItem().equals("Apache") ) {
         if ( (appServerHostFld.getText().length() > 0 ) && ( webServerCombo.getItemCount() > 0 ) &&
                 ( ( (webServerDirFld.isEnabled()) && (webServerDirFld.getText().length() > 0) ) ||
                   ( (webSiteCombo != null)  && (webSiteCombo.isEnabled()) ) ) )
         {
            enabled = true;
         }
      }
      else {
         if ( (appServerHostFld.getText().length() > 0 ) && ( webServerCombo.getItemCount() > 0 ) &&
                 ( ( (webServerDirFld.isEnabled()) && (webServerDirFld.getText().length() > 0) ) ||
                   ( (webSiteCombo != null)  && (webSiteCombo.isEnabled()) ) ) )
         {
            enabled = true;
         }
      }
      okButton.setEnabled(enabled);
      return (enabled);
   }

   /**
    * Creates a new CIJndi from the host text and the current server name, and replaces hostInfo
    * only on success; noHostException decides whether a blank host throws or returns quietly.
    */
   private void getAppServerProperties(boolean noHostException)
           throws ConnectorInstallerException, Exception
   {
      if (hostInfo != null && appServerHostFld.getText() != null)
      {
         // Skips the lookup when the host is unchanged and the stored server name matches either
         // the instance (when no cluster is set) or the cluster; for example, host "localhost"
         // already looked up for instance "cfusion" with no cluster returns here.
         if ((hostInfo.hostsEqual(appServerHostFld.getText())) &&
                 (((wsInfo.getClustername().equals("")) &&
                   (hostInfo.getServername().equals(wsInfo.getInstancename()))) ||
                  (hostInfo.getServername().equals(wsInfo.getClustername()))))
         {
            return; //no change in host, don't have to do a JNDI lookup for varmap;
         }
      }

      if( appServerHostFld.getText().length() == 0 )
      {
         // no need to do a JNDI lookup ...
         if (hostInfo != null)
            appServerHostFld.setText(hostInfo.getHost());
         if( noHostException )
            throw new ConnectorInstallerException(RB.getString(this, "CIGui.NoHost"));
         else
            return;
      }

      CIJndi newHostInfo = null;
      try
      {
         // The frame shows busy during the lookup; the finally block clears it on both success and
         // failure.
         frame.setBusy(true);
          // look up the cluster if one is selected, otherwise the instance:
          String servername = wsInfo.getClustername().equals("") ? wsInfo.getInstancename() : wsInfo.getClustername();
          newHostInfo = new CIJndi(appServerHostFld.getText(), servername);
      }
      catch (Exception e)
      {
         // On failure the field goes back to the last good host, or to blank if there is none, and
         // the exception is rethrown with hostInfo unchanged.
         if (hostInfo == null)
            appServerHostFld.setText("");
         else
            appServerHostFld.setText(hostInfo.getHost());
         throw e;
      }
      finally
      {
         frame.setBusy(false);
      }

      this.hostInfo = newHostInfo;
   }

   /**
    * Stores the host text in wsInfo, after replacing an empty value with "localhost", and returns
    * true.
    */
   private boolean setAppServerProperties()
           throws AuthenticationException, Exception
   {
      if( appServerHostFld.getText().length() == 0 )
      {
         // they had a blank unregged host entry, so replace it with localhost
         appServerHostFld.setText("localhost");
      }

      wsInfo.setHostname(appServerHostFld.getText());

      return (true);
   }

   /**
    * Carries out the OK action: validates the host and directory, sets the cf_scripts path, then
    * installs either one connector or one per IIS site. Any exception that reaches run resets the
    * cursor and busy state and shows a warning, leaving the dialog open.
    */
   private class AddConfigThread extends Thread
   {
      public void run()
      {
         try
         {
            // true makes a blank host throw, which ends the run with a warning.
            getAppServerProperties(true);
            if (! setAppServerProperties())
               return;

            // The directory field is enabled for every server type except IIS, so only those are
            // checked on disk; a missing folder disables OK and moves focus back to the field.
            if( webServerDirFld.isEnabled())
            {
               if( ! new File(webServerDirFld.getText()).isDirectory() )
               {
                  webServerDirFld.requestFocus();
                  okButton.setEnabled(false);
                  throw new ConnectorInstallerException(RB.getString(AddConfigDialog.this, "CIGui.DirNotFound", webServerDirFld.getText()));
               }
            }

            // Climbs three levels above the jar folder and appends the instance name, "wwwroot"
            // and "cf_scripts"; for example, jar folder /r/s/t/u with instance "cfusion" gives
            // /r/cfusion/wwwroot/cf_scripts.
            String cfscriptspath = new File(CIUtil.getJarDir()).getParentFile().getParentFile().getParent()
                    + File.separator + wsInfo.getInstancename() + File.separator + "wwwroot" + File.separator + "cf_scripts";
            wsInfo.setCfscriptsPath(cfscriptspath);

            // The individual option installs a connector for every listed site; any other IIS
            // choice is a single site name.
            if ( wsInfo.getWebServer().equals("IIS") &&
                 ((String) webSiteCombo.getSelectedItem()).equals(RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag")) )
            {
               if (IISWebSites.getIISMajorVer() >= 7) {
                  new Win32Handler();
               }
               installAllIISConnectorsIndividually();
            }
            else
            {
               // If IIS has been selected, the selection is a site name
               if ( wsInfo.getWebServer().equals("IIS") ) {
                  if (IISWebSites.getIISMajorVer() >= 7) {
                     new Win32Handler();
                  }
                  wsInfo.setWebServerDirectory((String) webSiteCombo.getSelectedItem());
               }
               else {
                  wsInfo.setWebServerDirectory(webServerDirFld.getText());
               }
               WebServerInstaller installer = WebServerInstaller.createObject(wsInfo, hostInfo);
               // The web server state decides the prompt: stopped, unknown and started each have
               // their own message, while a disabled server gets no prompt and is never restarted.
               WebServerState state = installer.getStateWS();
               String msg = "";
               if( state.isStopped() )
                  msg = RB.getString(AddConfigDialog.this, "Add.WebServerStopped");
               else if( state.isUnknown() )
                  msg = RB.getString(AddConfigDialog.this, "Add.WebServerUnknown");
               else if( state.isDisabled() )
                  ;  //msg remains blank and we don't want to prompt
               else
                  msg = RB.getString(AddConfigDialog.this, "Add.WebServerStarted");
               // For IIS with isColdFusion true, the filter prefix and IIS filter are switched on
               // after the installer is created but before installConnector runs.
               if (wsInfo.isColdFusion() && wsInfo.getWebServer().equals("IIS"))
        	   {
	        	   wsInfo.setFilterPrefix(true);
	        	   wsInfo.setUseIISFilter(true);
        	   }
               boolean bRestart = false;
               if( state.isDisabled() )
                  bRestart = false;
               else
                  bRestart = CIGuiUtil.showConfirmationMessage(AddConfigDialog.this, msg);

               frame.setBusy(true);
               setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );

               Exception caughtException = null;
               if (isAdd)
               {
                  // A WebServerException is held rather than thrown, so the configuration is still
                  // added to the frame and the dialog still closes before the warning appears.
                  try
                  {
                     installer.installConnector(bRestart);
                  }
                  catch (WebServerException wse)
                  {
                     caughtException = wse;
                  }
                  frame.addConfig(wsInfo, hostInfo.getHostName(), hostInfo.getServername(), true);
               }

               // The dialog closes before any warning or notice, which is then shown with this
               // dialog as its parent.
               AddConfigDialog.this.dispose();
               frame.pack();
               frame.setBusy(false);
             
               if (caughtException != null)
               {
                  CIGuiUtil.showWarningMessage(AddConfigDialog.this, caughtException);
               }
               else if( state.isDisabled() ) {
                  CIGuiUtil.showMessage(AddConfigDialog.this, RB.getString(AddConfigDialog.this, "Add.WebServerDisabled"));
               }
            }
         }
         catch (Exception e)
         {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
            frame.setBusy(false);
            CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
         }
      }

      /**
       * Installs one connector per real site name in webSiteCombo, reusing wsInfo by setting each
       * site in turn. The server state is read, and the user asked about restarting, only once,
       * for the first site. The first WebServerException shows a warning and stops the loop.
       */
      private void installAllIISConnectorsIndividually() throws Exception
      {
         boolean bRestart = false;
         boolean error = false;
         WebServerState state = null;

         // skip the dummy entries (All Sites, All Individually)
         for (int i = 0; i < webSiteCombo.getItemCount(); i++)
         {
            String site = (String) webSiteCombo.getItemAt(i);
            // The two tag entries are skipped; only real site names are installed.
            if ( !(site.equals(RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"))
                  || site.equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) )
            {
               wsInfo.setWebServerDirectory(site);

               // make sure it is uninitialized in case it was set by a previous entry
               wsInfo.setAppServerWebServerDir(null);

               WebServerInstaller installer = WebServerInstaller.createObject(wsInfo, hostInfo);
               if (wsInfo.isColdFusion() && wsInfo.getWebServer().equals("IIS"))
        	   {
            	   wsInfo.setFilterPrefix(true);
            	   wsInfo.setUseIISFilter(true);
        	   }
               // state stays null until the first site is reached, so the prompt appears once for
               // the whole batch.
               if( state == null )
               {
                  state = installer.getStateWS();
                  String msg = "";
                  if( state.isStopped() )
                     msg = RB.getString(AddConfigDialog.this, "Add.WebServerStopped");
                  else if( state.isUnknown() )
                     msg = RB.getString(AddConfigDialog.this, "Add.WebServerUnknown");
                  else if( state.isDisabled() )
                     ;  //msg remains blank and we don't want to prompt
                  else
                     msg = RB.getString(AddConfigDialog.this, "Add.WebServerStarted");
                  if( state.isDisabled() )
                     bRestart = false;
                  else
                     bRestart = CIGuiUtil.showConfirmationMessage(AddConfigDialog.this, msg);
               }

               frame.setBusy(true);
               setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );

               Exception caughtException = null;
               if (isAdd)
               {
                  try
                  {
                     installer.installConnector(false);  // restart after all those added
                     // must restart on the last item
                     if (i == webSiteCombo.getItemCount() - 1 && bRestart )
                     {
                        // Because the tags sort to the top, the last index holds a site, so the
                        // restart runs once after all installs when the user agreed to it.
                        installer.restartWS();
                     }
                  }
                  catch (WebServerException wse)
                  {
                     caughtException = wse;
                  }
                  // A separate WebServerInfo is built per site from the server type and directory,
                  // because wsInfo is changed again for the next site; addConfig is passed false
                  // here.
                  WebServerInfo tmpWsInfo = new WebServerInfo(wsInfo.getWebServer(), wsInfo.getWebServerDir());
                  frame.addConfig(tmpWsInfo, hostInfo.getHostName(), hostInfo.getServername(), false);
               }
               frame.pack();
               frame.setBusy(false);

               if (caughtException != null)
               {
                  CIGuiUtil.showWarningMessage(AddConfigDialog.this, caughtException);
                  error = true;
                  // Sites after the failing one are not installed, and error suppresses the
                  // disabled notice below.
                  break;
               }
            }
         }
         // pause briefly, then repack the frame
         Thread.sleep(1000);
         frame.pack();
         AddConfigDialog.this.dispose();
         // The disabled notice appears only when no install failed.
         if( !error & state.isDisabled() )
            CIGuiUtil.showMessage(AddConfigDialog.this, RB.getString(AddConfigDialog.this, "Add.WebServerDisabled"));
      }
   }
}
