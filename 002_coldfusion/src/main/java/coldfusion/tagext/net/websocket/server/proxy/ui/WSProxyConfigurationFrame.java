/*
 * Swing window that takes a web server config folder, checks that it holds httpd.conf and hands it
 * to the ApacheProxyInstaller instance to install, or removes the selected list entry. Both
 * actions turn any exception into an error dialog and then reload the list from the shared configs
 * vector. The constructor stores itself in the static dialog field, so installers called from this
 * window see a non-null dialog; main builds the window on the event thread.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The WebSocket proxy configuration tool: Apache config folders (the one holding httpd.conf)
 * are added to or removed from the proxy. The configs go to CFUSION_HOME/config/wsconfig/wsproxy.
 * Start: java ...proxy.ui.WSProxyConfigurationFrame, with the system property CFUSION_HOME set to
 * the server's instance root.
 */
public class WSProxyConfigurationFrame extends JFrame {

	/**
	 * Loaded when the class is initialized; ProxyUtils also reads its messages through this field,
	 * so the bundle must be on the class path even when the installers run without the window.
	 */
	public static final ResourceBundle message_bundle = ResourceBundle.getBundle("coldfusion.tagext.net.websocket.server.proxy.ui.messages"); //$NON-NLS-1$

	/** The window of the tool; null when the installers run without it. */
	static Component dialog;

	/** The web servers configured in this session. */
	static final Vector<WSProxyInfo> configs = new Vector<WSProxyInfo>();

	private final JTextField dirField = new JTextField(30);
	private final JList<WSProxyInfo> list = new JList<WSProxyInfo>();

	public WSProxyConfigurationFrame(){
		super(message_bundle.getString("WSProxyConfigurationFrame.title")); //$NON-NLS-1$
		// Closing the window exits the whole JVM, not just the frame.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		dialog = this;

		JButton browse = new JButton(message_bundle.getString("WSProxyConfigurationFrame.browse")); //$NON-NLS-1$
		// The chooser opens at the folder typed in the field and accepts only folders; an approved
		// choice replaces the field text.
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(dirField.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				dirField.setText(chooser.getSelectedFile().getPath());
		});
		JPanel dirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dirPanel.add(new JLabel(message_bundle.getString("WSProxyConfigurationFrame.dir"))); //$NON-NLS-1$
		dirPanel.add(dirField);
		dirPanel.add(browse);

		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setBorder(BorderFactory.createTitledBorder(message_bundle.getString("WSProxyConfigurationFrame.configured"))); //$NON-NLS-1$
		list.setVisibleRowCount(8);
		listPanel.add(new JScrollPane(list), BorderLayout.CENTER);

		JButton add = new JButton(message_bundle.getString("WSProxyConfigurationFrame.add")); //$NON-NLS-1$
		add.addActionListener(e -> addProxy());
		JButton remove = new JButton(message_bundle.getString("WSProxyConfigurationFrame.remove")); //$NON-NLS-1$
		remove.addActionListener(e -> removeProxy());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(add);
		buttons.add(remove);

		getContentPane().add(dirPanel, BorderLayout.NORTH);
		getContentPane().add(listPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// pack sizes the window to its panels: the text field asks for 30 columns and the list for
		// 8 visible rows.
		pack();
	}

	/**
	 * A web server is configured when its proxy config folder exists.
	 */
	static boolean isSiteConfigured(WSProxyInfo proxyInfo) throws IOException{
		// Passing false means the folder is only looked up, never created or emptied.
		return ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(), false) != null;
	}

	private void addProxy(){
		// The typed text is trimmed, and WSProxyInfo makes it absolute, so a relative entry is
		// read against the working folder.
		WSProxyInfo info = new WSProxyInfo(dirField.getText().trim());
		// Only a folder that directly holds httpd.conf is accepted; otherwise an error names the
		// folder and no installer is called.
		if(!new File(info.getWebServerDir(), "httpd.conf").isFile()){ //$NON-NLS-1$
			showError(message_bundle.getString("WSProxyConfigurationFrame.no_httpd_conf")+" "+info.getWebServerDir()); //$NON-NLS-1$
			return;
		}
		try{
			ApacheProxyInstaller installer = ApacheProxyInstaller.getInstance();
			// extractProxy runs only when installProxyModule reports true; an exception from
			// either stops the step and its message is shown in the error dialog.
			if(installer.installProxyModule(info))
				installer.extractProxy(info);
		}catch(Exception e){
			showError(e.getMessage());
		}
		// The list is refreshed from configs whether the install succeeded or failed.
		list.setListData(configs);
	}

	private void removeProxy(){
		WSProxyInfo info = list.getSelectedValue();
		// With nothing selected the button does nothing.
		if(info == null)
			return;
		try{
			ApacheProxyInstaller.getInstance().removeProxy(info);
		}catch(Exception e){
			showError(e.getMessage());
		}
		// As after an add, the list is reloaded from configs even when removal threw.
		list.setListData(configs);
	}

	private void showError(String message){
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	public static void main(String[] args){
		// Swing components are built and shown on the event dispatch thread;
		// setLocationRelativeTo(null) centers the window on the screen.
		SwingUtilities.invokeLater(() -> {
			WSProxyConfigurationFrame frame = new WSProxyConfigurationFrame();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
