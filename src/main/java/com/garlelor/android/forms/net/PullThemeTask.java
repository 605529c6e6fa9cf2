/*
 * Downloads the named theme as XML, extracts its colors, logo and icon, and applies them through
 * Theme.configure. Images are decoded from base64, validated as bitmaps and re-saved as PNG files
 * in the app's private files directory, which Theme then receives as File objects. An empty
 * identifier or a 404 from the server resets the theme to its default and counts as success.
 * Malformed content also resets the theme but is reported as a failure. A connection IOException
 * leaves the current theme in place.
 */
package com.garlelor.android.forms.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.ui.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PullThemeTask extends ServerTask 
{
	public static final String CATEGORY_PULL_THEME = 
			"com.garlelor.android.forms.CATEGORY_PULL_THEME";
	public static String THEME_URL_PART = "themes";
	
	private String themeIdentifier;
	
	public PullThemeTask(String themeIdentifier)
	{
		// Trimming here means an identifier of only spaces is treated as empty by run and resets
		// the theme.
		this.themeIdentifier = (themeIdentifier == null) ? null : themeIdentifier.trim();
	}
	
	@Override
	protected String getCategory() {
		return CATEGORY_PULL_THEME;
	}

	@Override
	public void run(ServerConnector connector) 
	{
		try
		{
			started(connector);
			if (TextUtils.isEmpty(themeIdentifier))
			{
				Theme.reset(connector, true);
				succeeded(connector);
			}
			else
			{
				String url = connector.buildClientUrl(THEME_URL_PART + "/" + themeIdentifier);
				Document xml = connector.httpGetDocument(url);
				parseTheme(connector, xml);
				
				succeeded(connector);
			}
		}
		catch (ServerResponseException e)
		{
			// A missing theme on the server is not an error: the app falls back to the default
			// theme.
			if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				Theme.reset(connector, true);
				succeeded(connector);
			}
			else
				failed(connector, e);
		}
		catch (SAXException e)
		{
			Theme.reset(connector, true);
			failed(connector, e);
		}
		catch (DOMException e)
		{
			Theme.reset(connector, true);
			failed(connector, e);
		}
		catch (IOException e)
		{
			// Network failures do not reset the theme, so the last successfully applied theme
			// survives an offline retry.
			failed(connector);
		}
		catch (FormException e)
		{
			Theme.reset(connector, true);
			failed(connector, e);
		}
		catch (Exception e)
		{
			failed(connector, e);
		}
	}
	
	/**
	 * Colors are kept in document order. If logo or icon appears more than once, the last one wins
	 * and reuses the same file name, overwriting the earlier file. Unknown elements are only
	 * logged.
	 */
	private void parseTheme(Context context, Document xml) throws FormException
	{
		Element root = xml.getDocumentElement();
		if ((root == null) || !("theme".equalsIgnoreCase(root.getNodeName())))
			throw new FormException("PullThemeTask.parseTheme missing or invalid root element");
		
		Vector<Integer> colors = new Vector<Integer>();
		File logoFile = null;
		File iconFile = null;
		
		// Parse out the colors, logo and icon from the document
		NodeList formNodes = root.getChildNodes();
		for (int i = 0; i < formNodes.getLength(); ++i)
		{
			Node n = formNodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("color".equalsIgnoreCase(n.getNodeName()))
					colors.add(parseColor(n));
				else if ("logo".equalsIgnoreCase(n.getNodeName()))
					logoFile = parseImage(context, n, "theme-" + themeIdentifier + "-logo");
				else if ("icon".equalsIgnoreCase(n.getNodeName()))
					iconFile = parseImage(context, n, "theme-" + themeIdentifier + "-icon");
				else
					FormsLog.logWarning(getClass().getName(), "parseTheme", "unrecognized theme element '" + n.getNodeName() + "'");
			}
		}
		
		// Apply the parsed colors and images to the theme
		Theme.configure(context, themeIdentifier, colors, logoFile, iconFile);
	}
	
	/**
	 * The text is read as a hex number of up to 8 digits. For example, "FF336699" parses to
	 * 0xFF336699 and returns opaque 0x336699, because only the red, green and blue bytes are kept
	 * and Color.rgb forces full alpha. "-1" parses negative and "1FFFFFFFF" exceeds 0xFFFFFFFF, so
	 * both are rejected as out of range.
	 */
	private int parseColor(Node node) throws DOMException, FormException
	{
		String colorString = node.getTextContent();
		if (colorString != null)
			colorString = colorString.trim();
		if (TextUtils.isEmpty(colorString))
			throw new FormException("PullThemeTask.parseColor empty theme color");
		
		long parsed;
		try
		{
			parsed = Long.parseLong(colorString, 16);
		}
		catch (Exception e)
		{
			throw new FormException("PullThemeTask.parseColor failed to parse theme color " + node.getTextContent(), e);
		}
		
		if ((parsed < 0) || (parsed > 0xFFFFFFFFL))
			throw new FormException("PullThemeTask.parseColor color value " + colorString + " is out of range");
		else
			return Color.rgb(Color.red((int)parsed), Color.green((int)parsed), Color.blue((int)parsed));
	}
	
	/**
	 * An empty element yields null, so Theme.configure receives no file for that image. The data
	 * must decode to a real bitmap before anything is written. Re-encoding as PNG at quality 100
	 * normalizes whatever image format the server sent. Any exception while writing or closing the
	 * stream, or a false return from compress, becomes a FormException.
	 */
	private File parseImage(Context context, Node node, String filename) throws FormException
	{
		String encoded = node.getTextContent();
		if (encoded != null)
			encoded = encoded.trim();
		if (TextUtils.isEmpty(encoded))
			return null;
		
		byte[] imageData = Base64.decode(encoded, Base64.DEFAULT);
		Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		if (image == null)
			throw new FormException("PullThemeTast.parseImage failed to parse image base64 data for " + filename);
		
		File imageFile = context.getFileStreamPath(filename + ".png");
		boolean success = false;
		try
		{
			FileOutputStream out = new FileOutputStream(imageFile);
			try
			{
				success = image.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			success = false;
		}
		if (!success)
			throw new FormException("PullThemeTast.parseImage failed to save image file for " + filename);
		
		return imageFile;
	}
	
	// ---- Parcelable interface ----
	
	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// Must stay in step with createFromParcel, which reads back this single string.
		out.writeString(themeIdentifier);
	}
	
	public static final Parcelable.Creator<PullThemeTask> CREATOR = new Parcelable.Creator<PullThemeTask>()
	{
		public PullThemeTask createFromParcel(Parcel in)
		{
			return new PullThemeTask(in.readString());
		}
		
		public PullThemeTask[] newArray(int size)
		{
			return new PullThemeTask[size];
		}
	};

}
