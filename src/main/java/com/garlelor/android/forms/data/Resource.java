package com.garlelor.android.forms.data;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.stream.JsonReader;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.sql.SqlEntity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents one resource which could be used by a Form as a data binding context.
 */
public class Resource extends SqlEntity
{
	//This string will prefix the file name of all generated resources so that they may be easily
	//recognized and removed if the app is wiped or reset.
	public static final String RESOURCE_FILE_PREFIX = "Resource-";
	
	/**
	 * Generated content of this MIME type is turned into ReferenceData by processGeneratedContent.
	 * It is compared ignoring case there, and the extension map below also has an entry for it.
	 */
	public static final String DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE = "application/vnd.device-magic.tabular";
	
	//File extensions for the supported MIME types.
	private static final Map<String, String> mimeTypeToFileExtension = new HashMap<String, String>() {
		private static final long serialVersionUID = 5957474165957299473L;

	{
		put("image/png", "png");
		put("image/jpeg", "jpg");
		put("application/xml", "xml");
		put("text/xml", "xml");
		put("text/plain", "txt");
		put("application/pdf", "pdf");
		put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		put(DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE, "dm_tabular");
}};

	private long serverId;
	private String identifier;
	private int version;
	private String contentMD5;
	private String mimeType;
	private String generatedContentMD5;
	private String generatedMimeType;
	private String description;
	
	private ReferenceData referenceData; 


	/**
	 * Construct a Resource instance given all the necessary information.
	 * 
	 * @param serverId Server ID of this Resource.
	 * @param identifier Globally unique identifier for this Resource within this project.
	 * @param version Version number of this Resource version.
	 * @param contentMD5 MD5 checksum of the content file for this Resource version.
	 * @param mimeType  MIME type of the content file for this Resource version. 
	 * @param generatedContentMD5 MD5 checksum of the generated content file for this Resource version.
	 * @param generatedMimeType MIME type of the generated content file for this Resource version.
	 * @param description User friendly description of this Resource.
	 */
	public Resource(long serverId, String identifier, int version, String contentMD5, String mimeType, String generatedContentMD5, String generatedMimeType, String description)
	{
		this.serverId = serverId;
		this.identifier = identifier;
		this.version = version;
		this.contentMD5 = contentMD5;
		this.mimeType = mimeType;

		this.generatedContentMD5 = generatedContentMD5;
		this.generatedMimeType = generatedMimeType;
		
		this.description = description;
	}


	/**
	 * Construct a Resource instance from an Android Parcel.
	 * @param in The Parcel containing all the necessary information.
	 */
	public Resource(Parcel in)
	{
		// Fields must be read in exactly the order writeToParcel writes them. The first long is
		// the SQL key, and it is -1 when the written Resource had none.
		setSqlKey(in.readLong());

		serverId = in.readLong();
		identifier = in.readString();
		version = in.readInt();
		contentMD5 = in.readString();
		mimeType = in.readString();
		
		generatedContentMD5 = in.readString();
		generatedMimeType = in.readString();

		description = in.readString();
	}
	

	/**
	 * Get the file extension including the leading period from a MIME type.
	 * 
	 * If a MIME is not supported this method will just return the empty string.
	 * 
	 * @param mimeType MIME type, may be null.
	 * @return File extension including the leading period (e.g. $mimeType may by "text/plain" and this method will return ".txt").
	 */
	public static String getFileExtensionForMimeType(String mimeType)
	{
		// Examples: "IMAGE/PNG" gives ".png", "text/html" (not in the map) gives "", and null
		// gives "".
		String fileExtension;
		
		if(mimeType == null)
		{
			fileExtension = "";
		}
		else
		{
			String extensionWithoutPeriod = mimeTypeToFileExtension.get(mimeType.toLowerCase(Locale.US)); //Resource MIME types use English locale.
			
			if(extensionWithoutPeriod == null)
			{
				fileExtension = "";
			}
			else
			{
				fileExtension = "." + extensionWithoutPeriod;
			}
		}

		return fileExtension;
	}


	/**
	 * Clean up resource files for all resources for the given application Context.
	 * @param context Application Context.
	 */
	public static void deleteAllResourceFiles(Context context)
	{
		Utils.deleteAllAppFilesWithPrefix(context, RESOURCE_FILE_PREFIX);
	}


	/**
	 * Serializes the content of this Resource to an Android Parcel.
	 * @param out An Android Parcel.
	 */
	public void writeToParcel(Parcel out)
	{
		// -1 stands for "no SQL key". The write order must stay in step with the Parcel
		// constructor.
		out.writeLong(hasSqlKey() ? getSqlKey() : -1);

		out.writeLong(serverId);
		out.writeString(identifier);
		out.writeInt(version);
		out.writeString(contentMD5);
		out.writeString(mimeType);
		
		out.writeString(generatedContentMD5);
		out.writeString(generatedMimeType);

		out.writeString(description);
	}


	/**
	 * Gets the server ID.
	 * This is published by the server to the device.
	 * @return Server ID.
	 */
	public long getServerId()
	{
		return serverId;
	}

	
	/**
	 * Gets the globally unique identifier for this resource within the project.
	 * @return Identifier string, not null.
	 */
	public String getIdentifier()
	{
		return identifier;
	}
	
	
	/**
	 * Gets the version number for this version of the resource.
	 * This is set by the server.
	 * @return The version of this resource.
	 */
	public int getVersion()
	{
		return version;
	}


	/**
	 * Gets the MD5 checksum of this resource's content.
	 * @return MD5 checksum of this resource's content.
	 */
	public String getContentMD5()
	{
		return contentMD5;
	}


	/**
	 * Get the MIME type of this resource's content.
	 * @return MIME type of this resource's content.
	 */
	public String getMimeType()
	{
		return mimeType;
	}
	

	/**
	 * Gets the MD5 checksum of this resource's processed content.
	 * @return MD5 checksum of this resource's processed content.
	 */
	public String getGeneratedContentMD5()
	{
		return generatedContentMD5;
	}

	
	/**
	 * Gets the MIME type of this resource's processed content.
	 * @return The MIME type of this resource's processed content.
	 */
	public String getGeneratedMimeType()
	{
		return generatedMimeType;
	}
	

	/**
	 * Gets the user friendly description for this resource.
	 * @return The user friendly description.
	 */
	public String getDescription()
	{
		return description;
	}
	
	
	/**
	 * Has the server processed this resource's content in some way?
	 * This method will return true if both a checksum and a MIME type for generated content are set.
	 * @return Has this server generated content for this resource?
	 */
	public boolean hasGeneratedContent()
	{
		// Both the checksum and the MIME type must be non-null and non-empty. With only one of
		// them set, the resource counts as having no generated content.
		return generatedContentMD5 != null && generatedContentMD5.length() > 0 && generatedMimeType != null && generatedMimeType.length() > 0;
	}


	/**
	 * Returns the unmodified content file downloaded for this resource.
	 * 
	 * @return The content file, this is not immediately available for public use, use makePubliclyAccessible().
	 */
	public File getContent()
	{
		// The store must have been initialized, or this context is null.
		Context context = ResourceStore.getInstance().getContext();
		
		//This is always a private file.
		return context.getFileStreamPath(getContentFilename(false));
	}


	/**
	 * Gets the ReferenceData attached to this Resource.
	 * @return The ReferenceData attached to this Resource or null if no such data exists.
	 */
	public ReferenceData getReferenceData()
	{
		// The result is cached until clearInMemoryData. A null result is not cached, so the lookup
		// repeats on every call.
		if(referenceData == null)
		{
			Context context = ResourceStore.getInstance().getContext();
			referenceData = ReferenceData.getReferenceData(this, context);
		}
		
		return referenceData;
	}


	/**
	 * Does this resource need to be downloaded to the client?
	 * @return Doe this resource need to be downloaded?
	 */
	public boolean needsToDownloadContent()
	{
		//This checks that a content file was successfully downloaded and stored.
		return !contentMatchesMD5(false);
	}


	/**
	 * Does this generated content for this resource need to be downloaded to the client?
	 * @return Does this generated content for this resource need to be downloaded?
	 */
	public boolean needsToDownloadGeneratedContent()
	{
		if(!hasGeneratedContent())
		{
			return false; //This should never be called by a client if this resource doesn't have generated content but for possible debugging we return false when its not possible to answer this question.
		}
		
		//This checks that a generated content file was successfully downloaded and stored.
		return !contentMatchesMD5(true);
	}


	/**
	 * Save the content of a download to this resource's unmodified content file.
	 * @param contentStream An input stream to the content of the downloaded resource.
	 * @throws ResourceException If an error occurred storing this version of the resource. 
	 */
	public void storeContent(InputStream contentStream) throws Exception
	{
		// On failure storeContentStream deletes the file and rethrows, so this log line is reached
		// only after a matching checksum.
		storeContentStream(contentStream, false);
		
		FormsLog.logInfo("Resource",
				"Content for resource " + identifier + " version " + Integer.toString(version) + " stored successfully.");
	}
	
	
	/**
	 * Save the content of a download to this resource's generated content file.
	 * @param contentStream An input stream to the content of the downloaded resource.
	 * @throws ResourceException If an error occurred storing this version of the resource.
	 */
	public void storeGeneratedContent(InputStream contentStream) throws Exception
	{
		if(!hasGeneratedContent())
		{
			// The stream is not read in this case, and no exception is thrown.
			FormsLog.logError(ResourceStore.getInstance().getContext(), "Resource", "storeGeneratedContent",
					"Resource without generated content received it.");
		}
		else
		{
			storeContentStream(contentStream, true);
			
			FormsLog.logInfo("Resource",
					"Generated content for resource " + identifier + " version " + Integer.toString(version) + " stored successfully.");
		}
	}


	/**
	 * Process this resource's already downloaded generated content.
	 * 
	 * Generated reference data content is turned into ReferenceData if none exists yet;
	 * for other content types this method does nothing.
	 *
	 * @throws ResourceException If an error occurred processing this version of the resource. 
	 */
	public void processGeneratedContent() throws Exception
	{
		if(hasGeneratedContent())
		{
			if(DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE.equalsIgnoreCase(generatedMimeType))
			{
				Context context = ResourceStore.getInstance().getContext();
				
				// ReferenceData is only built once. When getReferenceData finds existing data, the
				// downloaded file is not parsed again.
				if(getReferenceData() == null)
				{
					// The generated file name comes from generatedMimeType, e.g.
					// "Resource-abc-generated-v3.dm_tabular".
					InputStream stream = context.openFileInput(getContentFilename(true));
					
					// Closing the JsonReader also closes the InputStreamReader and the file stream
					// beneath it.
					JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
					
					try
					{
						ReferenceData.generate(this, jsonReader, context);
					}
					finally
					{
						jsonReader.close();
					}
				}
			}
		}
	}
	

	/**
	 * Allows this resources's content to be accessed by the public, such as through a Gallery or other third-party app.
	 * 
	 * The private content file is copied to external storage if it isn't there yet.
	 */
	public void makePubliclyAccessible()
	{
		// The copy is re-posted to the pool. On the pool thread this check is false, so the else
		// branch does the work.
		if(Utils.isOnUiThread()) //Runs in a thread pool if being called from the UI thread.
		{
			FormsApplication.runInThreadPool(new Runnable() {
				@Override
				public void run()
				{
					makePubliclyAccessible();
				}
			});
		}
		else
		{
			File privateFileContent = getContent();
			
			if(privateFileContent.exists())
			{
				File externalStorageDirectory = Utils.getDeviceMagicExternalStorageDirectory();
				
				if(externalStorageDirectory != null)
				{
					// The public copy has the same name as the private file. The name includes the
					// version, so a new version gets a new copy, and an existing copy is never
					// overwritten.
					File publicFileContent = new File(externalStorageDirectory, getContentFilename(false));
					
					if(!publicFileContent.exists())
					{
						try
						{
							Utils.copyFile(privateFileContent, publicFileContent);
						}
						catch(IOException e)
						{
							FormsLog.logErrorLocally("Resource", "makePubliclyAccessible", e);
						}
					}
				}
			}
		}
	}


	/**
	 * Gets the external world accessible version of this resource for preview purposes.
	 * 
	 * Useful when an external app (such as an Intent to view photos or a PDF) needs a way to access the content.
	 * Note: This may start a task running in the thread pool to copy the resource to an external world accessible location.
	 * This should only be used for viewing the file, simply reading its content.
	 * 
	 * @return External world accessible File containing this resource's content or null if not available.
	 */
	public File getPubliclyAccessibleContent()
	{
		// The returned File may not exist yet while the copy is still running in the pool.
		makePubliclyAccessible(); //May happen asynchronously.
		
		File externalStorageDirectory = Utils.getDeviceMagicExternalStorageDirectory();
		return externalStorageDirectory == null ? null : new File(externalStorageDirectory, getContentFilename(false));
	}


	/**
	 * Get all filesystem paths this Resource uses.
	 * @return Collection of all file system paths.
	 */
	public Collection<String> getAllFilePaths()
	{
		Context context = ResourceStore.getInstance().getContext();

		Collection<String> filePaths = new HashSet<String>();

		filePaths.add(context.getFileStreamPath(getContentFilename(false)).getAbsolutePath());
		
		if(hasGeneratedContent())
		{
			filePaths.add(context.getFileStreamPath(getContentFilename(true)).getAbsolutePath());
		}
		
		return filePaths;
	}


	/**
	 * Get all database names this Resource uses.
	 * @return Collection of all database names.
	 */
	public Collection<String> getAllDatabaseNames()
	{
		Collection<String> databaseNames = new HashSet<String>();
		
		ReferenceData.addDatabaseNames(this, databaseNames);
		
		return databaseNames;
	}
	
	
	/**
	 * Clear any in-memory data held by this resource to avoid running out of memory.
	 * 
	 * It is always safe to call this method as the data will be retrieved again if necessary.
	 */
	public void clearInMemoryData()
	{
		referenceData = null;
	}
	

	/**
	 * Get the filename that the content of this resource is stored in.
	 * @param isGeneratedContent Should we get the filename for the generated content?
	 * @return Filename.
	 */
	private String getContentFilename(boolean isGeneratedContent)
	{
		String fileExtension = getFileExtensionForMimeType(isGeneratedContent ? generatedMimeType : mimeType);
		
		// Example: identifier "abc", version 3, "application/pdf" gives "Resource-abc-v3.pdf". The
		// generated "text/xml" content gives "Resource-abc-generated-v3.xml". The prefix lets
		// deleteAllResourceFiles find both.
		return RESOURCE_FILE_PREFIX + identifier + (isGeneratedContent ? "-generated" : "") + "-v" + Integer.toString(version) + fileExtension;
	}
	

	/**
	 * Internal method called to store the content specified in an InputStream.
	 * @param inputStream Source of the content.
	 * @param isGeneratedContent Is this generated content?
	 * @throws ResourceException on a checksum failure.
	 */
	private void storeContentStream(InputStream inputStream, boolean isGeneratedContent) throws Exception
	{
		String filename = getContentFilename(isGeneratedContent);

		Context context = ResourceStore.getInstance().getContext();
		File contentFile = context.getFileStreamPath(filename);
		
		try
		{
			// FileOutputStream truncates any earlier file of the same name.
			OutputStream contentOutputStream = new BufferedOutputStream(new FileOutputStream(contentFile));
			
			try
			{
				Utils.copyIO(inputStream, contentOutputStream);
			}
			finally
			{
				// The stream is closed before the checksum so that all buffered bytes are on disk
				// when it is hashed.
				contentOutputStream.close();
			}
			
			
			if(!contentMatchesMD5(isGeneratedContent))
			{
				throw new ResourceException();
			}
		}
		catch(Exception e)
		{
			// Any failure, including a checksum mismatch, removes the partly written or wrong
			// file. The original exception is then rethrown.
			if(contentFile.exists())
			{
				if(!contentFile.delete()) //Never let the bad file stick around.
				{
					FormsLog.logErrorLocally("Resource", "storeContentStream", "Failed to delete invalid content file '" + filename + "'");
				}
			}

			throw e;
		}
	}
	
	
	/**
	 * Does the content stored for this resourcer match the MD5 stored for the content type?
	 * @param isGeneratedContent Should we check the MD5 checksum of the generated content?
	 * @return Does the content match the specified MD5 checksum?
	 */
	private boolean contentMatchesMD5(boolean isGeneratedContent)
	{
		boolean contentMatchesMD5 = false;
		
		// Asking about generated content when none is declared always gives false.
		if(!isGeneratedContent || hasGeneratedContent())
		{
			Context context = ResourceStore.getInstance().getContext();
			
			try
			{
				File contentFile = context.getFileStreamPath(getContentFilename(isGeneratedContent));
				
				if(contentFile.exists())
				{
					String expectedMD5 = isGeneratedContent ? generatedContentMD5 : contentMD5;
					
					String actualMD5 = Utils.md5ChecksumForFileContents(contentFile);
					
					// The hex digests are compared ignoring case. A missing expected checksum
					// never matches.
					if(actualMD5 != null && expectedMD5 != null && expectedMD5.equalsIgnoreCase(actualMD5))
					{
						contentMatchesMD5 = true;
					}
				}
			}
			catch(Exception e)
			{
				// A read or hashing error counts as a mismatch, so the needsToDownload methods
				// return true.
				FormsLog.logErrorLocally("Resource", "contentMatchesMD5", e);
				
				contentMatchesMD5 = false;
			}
		}				
		
		return contentMatchesMD5;
	}
}
