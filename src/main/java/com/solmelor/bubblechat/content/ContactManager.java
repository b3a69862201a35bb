/*
 * Keeps one process-wide cache of contacts keyed by contact id and pushes changes to at most one
 * update listener and one location listener at a time. Every public setter and offer call only
 * submits a task to a single background thread, so cache writes and listener changes run one at a
 * time in the order they were called. After each write, the task copies the cache under mCacheLock
 * and posts the copy as a message to a Handler on the main looper. There, handleMessage checks the
 * weakly held listener and its chosen ContactType before calling it, so listeners are called on
 * the main thread.
 */
package com.solmelor.bubblechat.content;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.content.Contact.ContactType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ContactManager {
	
	public interface ContactLocationListener {
		void onContactLocationReceived(ContactLocation contactLocation, ContactType receivingType);
	}
	
	public interface ContactUpdateListener {
		void onContactUpdateReceived(List<Contact> updatedContacts, ContactType receivingType);
	}
	
	private static final boolean DEBUG = false;
	private static final String CLASSTAG = ContactManager.class.getSimpleName();
	/**
	 * Guards creation of the singleton in getInstance; it is separate from mCacheLock, which
	 * guards the cache.
	 */
	private static final Object mLock = new Object();
    
    /**
     * Message codes for the what field of messages posted to mHandler. Each code picks a branch in
     * handleMessage and fixes what message.obj holds: a list of all contacts, a list of friends,
     * or a location.
     */
    private static final int EVENT_REFRESH_CONTACTS = 100;
	
	private static final int EVENT_REFRESH_FRIENDS = 200;
	private static final int EVENT_REFRESH_FRIEND_LOCATION = 300;
		
	private static ContactManager mInstance;
	private static Map<Integer, Contact> sFakeContactsCache;
	
	/**
	 * Keyed by Contact.getId(), so a contact offered with an id already present replaces the old
	 * entry. Steps that must see a consistent cache also hold mCacheLock on top of the map's own
	 * synchronization.
	 */
	private final Map<Integer, Contact> mContactsCache;
	private final Object mCacheLock = new Object();
	

    private final Context mAppContext;
    private final ExecutorService mExecutor;
    private final Handler mHandler;
    
    /**
     * Type filters set by the setters, where null means no listener is active. mUpdateContactType
     * is checked only for friend updates; full contact refreshes reach any live listener.
     */
    protected Contact.ContactType mUpdateContactType;
    protected Contact.ContactType mLocationContactType;
    /**
     * Held weakly so the manager does not keep a listener alive; once it is collected,
     * handleMessage resets the matching type to null.
     */
    protected WeakReference<ContactLocationListener> mContactLocationListenerReference;
    private WeakReference<ContactUpdateListener> mContactUpdateListenerReference;
    
	
	private ContactManager(Context context) {
		mContactsCache = Collections.synchronizedMap(
				new HashMap<Integer, Contact>());
		
		// Keeps the application context rather than the passed one, since the singleton outlives
		// any single Activity.
		mAppContext = context.getApplicationContext();
		
		// One worker thread runs tasks in submission order, so a listener set before an offer is
		// already in place when that offer's message is posted.
		mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});
		
		// Runs on the main thread, and message.obj is the snapshot or location posted by an
		// executor task. Each branch reads the listener at delivery time, not at posting time.
		mHandler = new Handler(mAppContext.getMainLooper()) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case EVENT_REFRESH_FRIEND_LOCATION:
					if (mContactLocationListenerReference != null) {
						ContactLocationListener listener = 
							mContactLocationListenerReference.get();
						// A location is delivered only when the listener asked for FRIEND or ALL.
						// With no live listener the type is cleared, while a live listener of
						// another type just skips the message.
						boolean wasListeningForFriendLoc 
							= mLocationContactType == ContactType.FRIEND
							|| mLocationContactType == ContactType.ALL;
						if (listener != null && wasListeningForFriendLoc) {
							ContactLocation peerLocation = 
								(ContactLocation) message.obj;
							listener.onContactLocationReceived(
									peerLocation, ContactType.FRIEND);
						} else if (listener == null) {
							mLocationContactType = null;
						}
					}
					break;
				case EVENT_REFRESH_FRIENDS:
					if (mContactUpdateListenerReference != null) {
						ContactUpdateListener listener = 
							mContactUpdateListenerReference.get();
						
						boolean wasListeningForFriends 
							= mUpdateContactType == ContactType.FRIEND
							|| mUpdateContactType == ContactType.ALL;
						if (listener != null && wasListeningForFriends) {
							List<Contact> friends = (List<Contact>) 
								message.obj;
							listener.onContactUpdateReceived(friends, 
									ContactType.FRIEND);
						} else if (listener == null) {
							mUpdateContactType = null;
						}
					}
					break;
				// Full refreshes ignore mUpdateContactType and are reported as ALL to any live
				// listener, even one registered only for FRIEND.
				case EVENT_REFRESH_CONTACTS:
					if (mContactUpdateListenerReference != null) {
						ContactUpdateListener listener = 
							mContactUpdateListenerReference.get();
						if (listener != null) {
							List<Contact> contacts = (List<Contact>) 
								message.obj;
							listener.onContactUpdateReceived(contacts, 
									ContactType.ALL);
						} else {
							mUpdateContactType = null;
						}
					}
					break;
				}
			}
		};
	}

	/**
	 * Creates the manager on the first call; later calls return the same instance and ignore their
	 * context.
	 */
	public static ContactManager getInstance(Context context) {
		synchronized (mLock) {
			if (mInstance == null) {
				Logger.i(DEBUG, CLASSTAG, 
						"Initializing@"+System.currentTimeMillis());
				
				mInstance = new ContactManager(context);
			} 
			return mInstance;
		}
	}
	
	/**
	 * Registration runs on the executor, so it takes effect after any offers already submitted. A
	 * null type means ALL, and a null listener removes the current one.
	 */
	public void setContactUpdateListener(final ContactUpdateListener listener, 
			final ContactType type) {
		mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					mContactUpdateListenerReference 
						= new WeakReference<ContactUpdateListener>(listener);
					if (type != null)
						mUpdateContactType = type;
					else
						mUpdateContactType = ContactType.ALL;
				} else {
					mContactUpdateListenerReference = null;
					mUpdateContactType = null;
				}
			}
		});
	}
	
	/**
	 * Follows the same rules as setContactUpdateListener, but for location messages.
	 */
	public void setContactLocationListener(final ContactLocationListener listener, 
			final ContactType type) {
		mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					mContactLocationListenerReference
						= new WeakReference<ContactLocationListener>(listener);
					if (type != null)
						mLocationContactType = type;
					else
						mLocationContactType = ContactType.ALL;
				} else {
					mContactLocationListenerReference = null;
					mLocationContactType = null;
				}
			}
		});
	}
	
    // Returns number of updated + inserted contacts
    private int addContacts(boolean update, List<Contact> contacts) {
    	// With update true the whole cache is cleared first. Example: the cache holds ids 1 and 2
    	// and [2, 3] is offered. With update false, ids 1, 2 and 3 remain and 2 is returned (one
    	// replaced, one new). With update true, only 2 and 3 remain and 2 is also returned, both
    	// counted as inserted.
    	int updatedContacts = 0;
    	int insertedContacts = 0;
    	synchronized (mCacheLock) {
    		if (update) mContactsCache.clear();
    		for (Contact contact : contacts) {
    			Contact oldContact = mContactsCache.put(contact.getId(), contact);
    			if (oldContact == null) insertedContacts++;
    			else updatedContacts++;
			}
    		return updatedContacts + insertedContacts;
    	}
    }

    // Returns number of updated + inserted contacts
    private int addFriends(boolean update, List<FriendContact> friends) {
    	int updatedContacts = 0;
    	int insertedContacts = 0;
    	synchronized (mCacheLock) {
    		// Update mode removes only FRIEND entries and leaves other contact types cached.
    		// Removing through the values view iterator deletes the entry from the map itself.
    		if (update) {
    			Collection<Contact> snapShot = mContactsCache.values();
    			Iterator<Contact> iterator = snapShot.iterator();
    			Contact cachedContact;
    			boolean removed;
    			while (iterator.hasNext()) {
    				if ((cachedContact = iterator.next()).getType() 
    						== ContactType.FRIEND) {
    					iterator.remove();
    					removed = true;
    					Logger.d(DEBUG, CLASSTAG, 
    							"addFriends:/removed:"+removed);
    				}
    			}
    			Logger.d(DEBUG, CLASSTAG, "addFriends:clear=true/CountLeft:"+
    					mContactsCache.size());
    		}
    		// Friends are stored under their id, so a friend may replace a cached non-friend
    		// contact with the same id.
    		for (FriendContact friend : friends) {
    			Contact oldContact = mContactsCache.put(friend.getId(), friend);
    			Logger.d(DEBUG, CLASSTAG, "addFriends:friendAdded");
    			if (oldContact == null) insertedContacts++;
    			else updatedContacts++;
			}
    		return updatedContacts + insertedContacts;
    	}
    }
	
    // This method applies for any contact type
	public void offerContact(final boolean update, Contact contact) {
		// Wraps the single contact in a list so it follows the same path as offerContacts.
		final List<Contact> contacts = new ArrayList<Contact>(1);
		contacts.add(contact);
		offerContacts(update, contacts);
	}
	
    // This method applies for any contact type
	public void offerContacts(final boolean update, final List<Contact> contacts) {
		// Both the cache write and the snapshot run on the executor thread, not on the caller's
		// thread.
		mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				addContacts(update, contacts);
				List<Contact> contacts;
				synchronized (mCacheLock) {
					// The list is copied under the lock so the main thread gets a list that later
					// cache writes cannot change; the Contact objects themselves are shared.
					contacts = new ArrayList<Contact>(
							mContactsCache.values());
				}
				mHandler.obtainMessage(EVENT_REFRESH_CONTACTS, contacts)
					.sendToTarget();
			}
		});
	}
	
	// This method applies for FRIEND only
	public void offerFriend(final boolean update, FriendContact friend) {
		final List<FriendContact> friends = new ArrayList<FriendContact>(1);
		friends.add(friend);
		offerFriends(update, friends);
	}

	// This method applies for FRIEND only
	public void offerFriends(final boolean update, final List<FriendContact> peers) {
		mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				addFriends(update, peers);
				List<Contact> contacts;
				// Friends are picked by type from a full snapshot, so the message lists every
				// cached friend, not only the ones just offered.
				List<Contact> friends = new ArrayList<Contact>();
				synchronized (mCacheLock) {
					contacts = new ArrayList<Contact>(
							mContactsCache.values());
				}
				for (Contact contact : contacts) {
					if (contact.getType() == ContactType.FRIEND)
						friends.add(contact);
				}
				mHandler.obtainMessage(EVENT_REFRESH_FRIENDS, friends)
					.sendToTarget();
			}
		});
	}
	
	/**
	 * Copies the location into the cached contact's own location object only when the id maps to a
	 * FRIEND. It returns false for unknown ids and for other contact types.
	 */
	private boolean updateFriendLocation(FriendLocation friendLocation) {
		synchronized (mCacheLock) {
			boolean updated;
			Contact contact = mContactsCache.get(friendLocation.getId());
			if (contact != null 
					&& contact.getType() == ContactType.FRIEND) {
				contact.getLocation().set(friendLocation);
				updated = true;
			} else {
				if (contact == null)
					Logger.d(DEBUG, CLASSTAG, 
							"updateFriendLocation/contact is null for Id "
							+friendLocation.getId());
				updated = false;
			}
			return updated;
		}
	}
	
	public void offerFriendLocation(final FriendLocation location) {
		mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				Logger.d(DEBUG, CLASSTAG, 
						"offerFriendLocation/calling updateFriendLocation");
				updateFriendLocation(location);
				// The location is posted whether or not a cached friend was updated, and
				// handleMessage delivers it as a ContactLocation.
				mHandler.obtainMessage(EVENT_REFRESH_FRIEND_LOCATION, location)
					.sendToTarget();
			}
		});
	}
}
