package com.garlelor.android.forms.data;

import android.content.Context;
import android.content.Intent;

import com.garlelor.android.forms.data.sql.ReferenceDataSqlHelper;
import com.garlelor.android.forms.data.sql.ResourcesSqlHelper;
import com.garlelor.android.forms.net.PullResourceTask;
import com.garlelor.android.forms.net.ServerConnector;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This is a singleton class that stores all the Resources known to this client.
 * 
 * It keeps the Resources by identifier, backed by the ResourcesSqlHelper.
 */
public class ResourceStore
{
	public static final String CATEGORY_RESOURCES = "com.garlelor.android.forms.CATEGORY_RESOURCES";
	
	public static final String ACTION_RESOURCE_DOWNLOADED = "com.garlelor.android.forms.ACTION_RESOURCE_DOWNLOADED";

	// Singleton instance, is initialized when the class is first loaded.
	private static ResourceStore singleton = new ResourceStore();

	/**
	 * Null until initialize runs. getContext, pullResourceSucceeded and reset all depend on it.
	 */
	private Context context;
	
	private ResourcesSqlHelper sqlHelper;
	private Map<String, Resource> resourcesByIdentifier = new HashMap<String, Resource>(); //This uses the Resource identifier as the key.

	
	/**
	 * Gets the singleton instance of this class
	 * @return The singleton instance of this class.
	 */
	public static ResourceStore getInstance()
	{
		return singleton;
	}

	
	/**
	 * This initializes the whole Resource storage facility, it must be called before any resources are ever created.
	 * @param context Application Context
	 */
	static void initialize(Context context)
	{
		// Each call replaces the SQL helper and adds the loaded rows to the existing map.
		singleton.loadFromSql(context);
	}

	
	private synchronized void loadFromSql(Context context)
	{
		this.context = context;

		sqlHelper = new ResourcesSqlHelper(context);
		
		Resource[] resources = sqlHelper.getResources();
		
		for(Resource resource : resources)
		{
			// Rows are keyed by identifier, so a later row with the same identifier replaces an
			// earlier one.
			resourcesByIdentifier.put(resource.getIdentifier(), resource);
		}
	}


	/**
	 * Gets a resource by its identifier.
	 * @param identifier Resource identifier string.
	 * @return Resource or null if no such resource exists.
	 */
	public synchronized Resource getResource(String identifier)
	{
		return resourcesByIdentifier.get(identifier);
	}


	/**
	 * Check if all resources we are dependent on are available (and thus downloaded).
	 *
	 * This method does not try to verify that these resources are available for this user to use (so e.g. authentication issues do not matter).
	 * This method only checks to see that each resource appears in the set of all known resources on this device.
	 *
	 * @param form Form to check.
	 * @return True if all resources which the form is dependent on are available (and thus downloaded), else false.
	 */
	public synchronized boolean dependentResourcesAreAvailable(Form form)
	{
		boolean dependentResourcesAreAvailable = false;
		
		String[] dependentResources = form.getDependentResources();
		
		// A null or empty dependency list means the form is available.
		if(dependentResources != null && dependentResources.length != 0)
		{
			dependentResourcesAreAvailable = true;
			
			for(String identifier : dependentResources)
			{
				if(!resourcesByIdentifier.containsKey(identifier))
				{
					dependentResourcesAreAvailable = false;
					break;
				}
			}
		}
		else
		{
			//A form without dependent resources is always available.
			dependentResourcesAreAvailable = true;
		}

		return dependentResourcesAreAvailable;
	}
	
	/**
	 * Updates the known resources from the list of resources the server published.
	 * A pull task is queued for every resource that is unknown locally or has a different version on the server.
	 * Resources no longer published by the server are dropped from memory and from SQL.
	 * @param resourceList List of resources published by the server.
	 * @param context Application context.
	 */
	public synchronized void updateResources(Vector<Resource> resourceList, Context context)
	{
		// When both the local set and the server list are empty there is nothing to compare, and
		// SQL is left untouched.
		if(!resourcesByIdentifier.isEmpty() || !resourceList.isEmpty())
		{
			
			// Only identifiers that are in the server list are copied over. Any resource missing
			// from the list is dropped.
			Map<String, Resource> newResourcesByIdentifier = new HashMap<String, Resource>();
	
			for(Resource newResource : resourceList)
			{
				String newResourceIdentifier = newResource.getIdentifier();
				
				Resource oldResource = resourcesByIdentifier.get(newResourceIdentifier);
	
				// Any version difference, older as well as newer, triggers a download.
				if(oldResource == null || (oldResource.getVersion() != newResource.getVersion()))
				{
					//If we have no record of this resource or we have a different version on the server then start up a pull (download) task.
					PullResourceTask task = new PullResourceTask(newResource);
					ServerConnector.queueTask(context, task);
				}
				
				//If we have a record of this resource then keep it (with its old version) until the new one is downloaded.
				if(oldResource != null)
				{
					// A resource that is new to this device is not added here. getResource returns
					// null for it until pullResourceSucceeded stores it.
					newResourcesByIdentifier.put(newResourceIdentifier, oldResource);
				}
			}
			
			resourcesByIdentifier = newResourcesByIdentifier;
			
			// Removes SQL rows whose identifiers are not in the kept set.
			sqlHelper.deleteRemovedResources(newResourcesByIdentifier.keySet());
		}
	}


	/**
	 * Called when a resource has been downloaded and all files are in place.
	 * This method saves this resource to SQL for future retrieval, and also broadcasts an Intent that the Resource has been downloaded.
	 * @param downloadedResource The Resource that has been downloaded.
	 */
	public synchronized void pullResourceSucceeded(Resource downloadedResource) throws ResourceException
	{
		// If the SQL update throws, the map is not changed and no broadcast is sent.
		sqlHelper.updateResource(downloadedResource);

		resourcesByIdentifier.put(downloadedResource.getIdentifier(), downloadedResource);

		Intent intent = new Intent(ACTION_RESOURCE_DOWNLOADED);
		intent.addCategory(CATEGORY_RESOURCES);
		context.sendBroadcast(intent);
	}


	/**
	 * Erase any in-memory and on-disk cache of all resources.
	 */
	public synchronized void reset()
	{
		resourcesByIdentifier.clear();
		
		if(sqlHelper != null)
		{
			sqlHelper.reset();
		}
		
		Resource.deleteAllResourceFiles(context);

		ReferenceDataSqlHelper.deleteAllReferenceDatabases(context);
	}
	

	/**
	 * Add all current resources to the given Set.
	 * @param resourcesSnapshot Set of Resources this method adds the current Resources Map's values set to.
	 */
	public synchronized void snapshotResources(Set<Resource> resourcesSnapshot)
	{
		// References are copied under the lock, so callers can iterate the set without holding it.
		for(Resource resource : resourcesByIdentifier.values())
		{
			resourcesSnapshot.add(resource);
		}
	}
	
	
	/**
	 * Clears in-memory data held by all resources, e.g. when running low on memory.
	 */
	public synchronized void clearInMemoryResourceData()
	{
		for(Resource resource : resourcesByIdentifier.values())
		{
			resource.clearInMemoryData();
		}
	}

	
	/**
	 * Get the application Context used by this ResourceStore.
	 * @return The application Context that this ResourceStore was initialized with.
	 */
	Context getContext()
	{
		// Not synchronized. The value is set once by initialize.
		return context;
	}
}
