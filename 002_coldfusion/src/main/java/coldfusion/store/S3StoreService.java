/*
 * Implements the S3 side of the store operations: it turns an ACL given as a canned name string or
 * as a list of grant maps into a JetS3t access control list and writes it to the S3 file object,
 * reads ACLs back as a list of maps, and moves metadata between caller-facing key names and S3
 * header names. Both ACL forms funnel through buildAccessControlList, whose list branch uses
 * getACLGrants, getGrantPermission and getGrantee to turn each map into one grant. Two static maps
 * filled once in the class initializer translate metadata keys in each direction, and createBucket
 * reuses the same ACL builder when a bucket is made.
 */
package coldfusion.store;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.vfs.VFile;
import coldfusion.vfs.s3.S3FileObject;
import coldfusion.vfs.s3.S3FileSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.EmailAddressGrantee;
import org.jets3t.service.acl.GrantAndPermission;
import org.jets3t.service.acl.GranteeInterface;
import org.jets3t.service.acl.GroupGrantee;
import org.jets3t.service.acl.Permission;
import org.jets3t.service.model.StorageOwner;

public class S3StoreService extends StoreService {

	//the following constants can be used within CF for
	//group based access control
	public static final  String ALL_USERS = "all";
	public static final String AUTHENTICATED_USERS = "authenticated";
	public static final  String LOG_DELIVERY = "log_delivery";
	private static final String DISPLAY_NAME = "displayName";
	private static final String EMAIL_ID = "email";
	private static final String ID = "id";
	private static final String GROUP = "group";
	private static final String PERMISSION = "permission";

	//the following constants can be used within CF for
	//setting/getting ACLs
	public static final String PRIVATE = "private";
	public static final String PUBLIC_READ = "public_read";
	public static final String PUBLIC_READ_WRITE = "public_read_write";
	public static final String AUTHENTICATED_READ = "authenticated_read";
	public static final String AUTHENTICATED_READ_WRITE = "authenticated_read_write";

	/**
	 * Filled in the static block with read and write grants for the authenticated-users group; the
	 * same instance is returned each time the authenticated_read_write name is given.
	 */
	private static final AccessControlList CANNED_AUTHENTICATED_READ_WRITE =
		new AccessControlList();

	/**
	 * Used by setMetadata to turn caller names such as content_type into S3 header names such as
	 * Content-Type; keys not listed here are passed through unchanged.
	 */
	private static final Map<String, String> metadataKeys = new CaseInsensitiveMap();
	/**
	 * Reverse of metadataKeys, used by getMetadata; Date and ETag have no entry here, so those
	 * headers come back under their S3 names.
	 */
	private static final Map<String, String> cfMetadataKeys = new HashMap<String, String>();

	//the following constants can be used within CF for
	//setting/getting metadata
	private static final String LAST_MODIFIED = "last_modified";
	private static final String CONTENT_DISPOSITION = "content_disposition";
	private static final String CONTENT_ENCODING = "content_encoding";
	private static final String CONTENT_LANGUAGE = "content_language";
	private static final String CONTENT_LENGTH = "content_length";
	private static final String CONTENT_MD5 = "content_md5";
	private static final String CONTENT_TYPE = "content_type";
	private static final String MD5_HASH = "md5_hash";
	private static final String ETAG = "etag";
	private static final String OWNER = "owner";
	private static final String DATE = "date";

	static {
		metadataKeys.put(S3StoreService.LAST_MODIFIED, "Last-Modified");
		metadataKeys.put(S3StoreService.DATE, "Date");
		metadataKeys.put(S3StoreService.CONTENT_DISPOSITION, "Content-Disposition");
		metadataKeys.put(S3StoreService.CONTENT_ENCODING, "Content-Encoding");
		metadataKeys.put(S3StoreService.CONTENT_LANGUAGE, "Content-Language");
		metadataKeys.put(S3StoreService.CONTENT_LENGTH, "Content-Length");
		metadataKeys.put(S3StoreService.CONTENT_MD5, "Content-MD5");
		metadataKeys.put(S3StoreService.CONTENT_TYPE, "Content-Type");
		metadataKeys.put(S3StoreService.ETAG, "ETag");
		metadataKeys.put(S3StoreService.MD5_HASH, "md5-hash");

		cfMetadataKeys.put("Last-Modified", S3StoreService.LAST_MODIFIED);
		cfMetadataKeys.put("Content-Disposition", S3StoreService.CONTENT_DISPOSITION);
		cfMetadataKeys.put("Content-Encoding", S3StoreService.CONTENT_ENCODING);
		cfMetadataKeys.put("Content-Language", S3StoreService.CONTENT_LANGUAGE);
		cfMetadataKeys.put("Content-Length", S3StoreService.CONTENT_LENGTH);
		cfMetadataKeys.put("Content-MD5", S3StoreService.CONTENT_MD5);
		cfMetadataKeys.put("Content-Type", S3StoreService.CONTENT_TYPE);
		cfMetadataKeys.put("md5-hash", S3StoreService.MD5_HASH);

		//there is no JetS3t canned acl for authenticated_read_write,
		//so we will create one.
		CANNED_AUTHENTICATED_READ_WRITE.grantPermission(GroupGrantee.AUTHENTICATED_USERS,
			Permission.PERMISSION_READ);
		CANNED_AUTHENTICATED_READ_WRITE.grantPermission(GroupGrantee.AUTHENTICATED_USERS,
			Permission.PERMISSION_WRITE);

	}

	/**
	 * Replaces the whole ACL of the object; a null ACL or an empty list leaves the object
	 * untouched, while bad input raises before any S3 call. Failures while reading the old ACL or
	 * storing the new one are wrapped in StoreOperationException.
	 */
	@Override
	public void setAccessControlList(String url, VFile vfile, Object aclObj) {
		S3FileObject fileObject = (S3FileObject)vfile.getFileObject();
		S3FileSystem fileSystem = (S3FileSystem)fileObject.getFileSystem();
		AccessControlList acl = buildAccessControlList(aclObj);
		if (acl == null) {
			//for now return if ACL is null or empty.
			return;
		}

		try {
			//The owner has to be set on the ACL before it is stored.
			//The current ACL carries the owner, so it is fetched first;
			//without it the account owner is used.
			AccessControlList oldACL = fileObject.getACL();
			StorageOwner aclOwner = (oldACL != null)
									? oldACL.getOwner()
									: fileSystem.getAccountOwner();

			acl.setOwner(aclOwner);

			//set the new ACL on the file object
			fileObject.setACL(acl);
		} catch (Exception e) {
			throw new StoreOperationException(e);
		}
	}


	/**
	 * Dispatches on the runtime type of the argument: a string is lowercased and matched against
	 * the canned names, a list is turned into grants, null yields null and anything else raises
	 * InvalidACLObjectException.
	 */
	private AccessControlList buildAccessControlList(Object acl) {
		if (acl == null) {
			return null;
		}
		if (acl instanceof String) {
			// Lowercasing lets e.g. "Public_Read" match PUBLIC_READ.
			String aclString = ((String)acl).toLowerCase();
			return buildAccessControlList(aclString);
		} else if (acl instanceof List) {
			return buildAccessControlList((List)acl);
		} else {
			throw new InvalidACLObjectException();
		}
	}

	/**
	 * Maps a lowercased canned name to a JetS3t ACL; for example "authenticated_read" yields the
	 * REST canned authenticated-read list, and any other name raises InvalidAccessControlException
	 * carrying that name.
	 */
	private AccessControlList buildAccessControlList(String aclString) {
		if (aclString.equals(S3StoreService.PRIVATE)) {
			return AccessControlList.REST_CANNED_PRIVATE;
		} else if (aclString.equals(S3StoreService.PUBLIC_READ)) {
			return AccessControlList.REST_CANNED_PUBLIC_READ;
		} else if (aclString.equals(S3StoreService.PUBLIC_READ_WRITE)) {
			return AccessControlList.REST_CANNED_PUBLIC_READ_WRITE;
		} else if (aclString.equals(S3StoreService.AUTHENTICATED_READ)) {
			return AccessControlList.REST_CANNED_AUTHENTICATED_READ;
		} else if (aclString.equals(S3StoreService.AUTHENTICATED_READ_WRITE)) {
			return S3StoreService.CANNED_AUTHENTICATED_READ_WRITE;
		} else {
			throw new InvalidAccessControlException(aclString);
		}
	}

	/**
	 * An empty list yields null, which callers treat as nothing to set; otherwise every map
	 * becomes one grant on a new ACL whose owner is set later by the caller.
	 */
	private AccessControlList buildAccessControlList(List aclList) {
		if (aclList == null || aclList.size() == 0) {
			return null;
		}

		AccessControlList acl = new AccessControlList();
		GrantAndPermission[] grants = getACLGrants(aclList);
		acl.grantAllPermissions(grants);
		return acl;
	}

	/**
	 * Every list element must be a Map, or the cast fails; the array keeps list order, one grant
	 * per element.
	 */
	private GrantAndPermission[] getACLGrants(List aclList) {
		GrantAndPermission[] grants = new GrantAndPermission[aclList.size()];
		for (int i = 0; i < aclList.size(); i++) {
			Map aclMap = (Map)aclList.get(i);
			GrantAndPermission grantPermission = getGrantPermission(aclMap);
			grants[i] = grantPermission;
		}
		return grants;
	}

	private GrantAndPermission getGrantPermission(Map aclMap) {
		// The grantee is resolved before the permission is checked, so a map with a bad group and
		// no permission reports the group error.
		String permissions  = (String)aclMap.get(S3StoreService.PERMISSION);
		GranteeInterface grantee = getGrantee(aclMap);
		if (permissions == null) {
			throw new InvalidPermissionException(permissions);
		}
		// Upper-casing lets callers write e.g. "read" for JetS3t's READ; a null result is rejected
		// just like a missing value.
		Permission permission  = Permission.parsePermission(permissions.toUpperCase());
		if (permission == null) {
			throw new InvalidPermissionException(permissions);
		}
		return new GrantAndPermission(grantee,  permission);
	}

	/**
	 * Picks the grantee kind by key precedence: group first, then email, then id, so a map holding
	 * both group and email becomes a group grant and its email is ignored. Group names are matched
	 * ignoring case, e.g. "ALL" gives the all-users group.
	 */
	private GranteeInterface getGrantee(Map aclMap) {
		//if the "group" key is present, we are dealing
		//with a group grantee.
		String group = (String)aclMap.get(S3StoreService.GROUP);
		if (group != null) {
			if (group.equalsIgnoreCase(S3StoreService.ALL_USERS)) {
				return GroupGrantee.ALL_USERS;
			} else if (group.equalsIgnoreCase(S3StoreService.AUTHENTICATED_USERS)) {
				return GroupGrantee.AUTHENTICATED_USERS;
			} else if (group.equalsIgnoreCase(S3StoreService.LOG_DELIVERY)) {
				return GroupGrantee.LOG_DELIVERY;
			} else {
				throw new InvalidS3GroupException();
			}
		}

		//if the "email" key is present, we are dealing with
		//an email address grantee.
		String emailId = (String)aclMap.get(S3StoreService.EMAIL_ID);
		if (emailId != null) {
			return new EmailAddressGrantee(emailId);
		}

		//we are dealing with a CanonicalGrantee.
		//Note: The "id" is a required argument.
		String displayName = (String)aclMap.get(S3StoreService.DISPLAY_NAME);
		String id = (String)aclMap.get(S3StoreService.ID);
		if (id != null) {
			CanonicalGrantee grantee = new CanonicalGrantee(id);
			grantee.setDisplayName(displayName);
			return grantee;
		} else {
			//id is mandatory
			throw new InvalidS3UserGroupException();
		}
	}

	/**
	 * Returns one map per grant holding id, permission and a kind-specific key; an object with no
	 * ACL or no grants gives an empty list rather than null. S3ServiceException from reading is
	 * wrapped here.
	 */
	@Override
	public Object getAccessControlList(String url, VFile vfile) throws ServiceException {
		S3FileObject fileObject = (S3FileObject)vfile.getFileObject();
		List aclList = new ArrayList();
		AccessControlList acl = null;

		try {
			//retrieve ACL information from the file object.
			acl = fileObject.getACL();
		} catch (S3ServiceException e) {
			throw new StoreOperationException(e);
		}

		if (acl != null) {
			GrantAndPermission grants[] = acl.getGrantAndPermissions();
			if (grants != null) {
				//the ACL information is returned as a List of Maps,
				//which CF sees as an array of structs.
				for (int i = 0; i < grants.length; i++) {
					Map aclMap = new CaseInsensitiveMap();
					GrantAndPermission grant = grants[i];
					GranteeInterface grantee = grant.getGrantee();

					buildAclMap(grantee, aclMap);
					Permission permission = grant.getPermission();
					String permStr = permission.toString();
					aclMap.put(S3StoreService.PERMISSION, permStr);
					aclList.add(aclMap);
				}
			}
		}
		return aclList;
	}

	/**
	 * Writes grantee details using the same keys getGrantee reads. An email grantee has its
	 * address stored under both id and email, a canonical user also gets its display name
	 * (possibly null), and a group grantee other than the three known groups gets only id.
	 */
	private void buildAclMap(GranteeInterface grantee, Map aclMap) {
		//The "id" is always recorded.
		aclMap.put(S3StoreService.ID, grantee.getIdentifier());

		if (grantee instanceof GroupGrantee) {
			if (grantee.equals(GroupGrantee.ALL_USERS)) {
				aclMap.put(S3StoreService.GROUP, S3StoreService.ALL_USERS);
			}
			if (grantee.equals(GroupGrantee.AUTHENTICATED_USERS)) {
				aclMap.put(S3StoreService.GROUP, S3StoreService.AUTHENTICATED_USERS);
			}
			if (grantee.equals(GroupGrantee.LOG_DELIVERY)) {
				aclMap.put(S3StoreService.GROUP, S3StoreService.LOG_DELIVERY);
			}
		} else if (grantee instanceof EmailAddressGrantee) {
			aclMap.put(S3StoreService.EMAIL_ID, grantee.getIdentifier());
		} else if (grantee instanceof CanonicalGrantee) {
			CanonicalGrantee user = (CanonicalGrantee)grantee;
			aclMap.put(S3StoreService.DISPLAY_NAME, user.getDisplayName());
		}
	}

	/**
	 * Appends grants to the object's current ACL instead of replacing it; only a List is accepted
	 * and an empty list does nothing. All grants are built before the S3 call, so a malformed map
	 * fails before anything is fetched or stored.
	 */
	@Override
	public void addAccessControlList(String url, VFile vfile, Object aclObj) {
		if (!(aclObj instanceof List)) {
			throw new InvalidACLObjectException();
		}

		List aclList = (List)aclObj;
		//for now return if ACL is empty.
		if (aclList.size() == 0) {
			return;
		}

		S3FileObject fileObject = (S3FileObject)vfile.getFileObject();
		GrantAndPermission[] grants = getACLGrants(aclList);
		try {
			AccessControlList acl = fileObject.getACL();
			acl.grantAllPermissions(grants);
			fileObject.setACL(acl);
		} catch (Exception e) {
			throw new StoreOperationException(e);
		}

	}

	/**
	 * Each key is translated through metadataKeys, or used as given when unknown, and set as an
	 * attribute on the file content; updateMetadata is called once after all are set. For example
	 * content_type becomes Content-Type while x-custom stays x-custom. A null map does nothing.
	 */
	@Override
	public void setMetadata(String url, VFile vfile, Map metadata) {
		S3FileObject fileObject = (S3FileObject)vfile.getFileObject();
		try {
			FileContent content = fileObject.getContent();
			if (metadata != null) {
				Iterator keys = metadata.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					Object value = metadata.get(key);
					String s3KeyName = metadataKeys.get(key);
					s3KeyName = s3KeyName == null ? key : s3KeyName;
					content.setAttribute(s3KeyName, value);
				}
				fileObject.updateMetadata();
			}
		} catch (Exception e) {
			throw new StoreOperationException(e);
		}
	}

	/**
	 * Returns an empty map for a missing object. Otherwise each content attribute is copied under
	 * its caller-facing name, then the owner's display name is added when an owner is known and,
	 * for a folder, the bucket location under "location".
	 */
	@Override
	public Map getMetadata(String url, VFile vfile) {
		S3FileObject fileObject = (S3FileObject)vfile.getFileObject();
		Map map = new CaseInsensitiveMap();
		try {
			if (fileObject.exists()) {
				FileContent content = fileObject.getContent();
				Map attributes = content.getAttributes();
				Iterator keys = attributes.keySet().iterator();
				while(keys.hasNext()) {
					String keyName = (String)keys.next();
					String cfkeyName = cfMetadataKeys.get(keyName);
					cfkeyName = cfkeyName == null ? keyName : cfkeyName;
					map.put(cfkeyName, attributes.get(keyName));
				}
				StorageOwner owner = fileObject.getOwner();
				if (owner != null ) {
					// Written after the attributes, so it replaces any attribute already copied
					// under the key owner.
					map.put("owner", owner.getDisplayName());
				}

				if (fileObject.getType() == FileType.FOLDER) {
					map.put("location", fileObject.getBucketLocation());
				}
			}
		return map;
		} catch (FileSystemException e) {
			throw new StoreOperationException(e);
		}
	}

	/**
	 * Builds the ACL with the same rules as setAccessControlList, stamps it with the account owner
	 * and passes it with the location to the file system; a null acl or empty list passes null.
	 * Invalid ACL input is thrown inside the try, so it also surfaces as StoreOperationException.
	 */
	public void createBucket(VFile file, String location, Object acl) {
		S3FileObject fileObject = (S3FileObject)file.getFileObject();
		S3FileSystem fileSystem = (S3FileSystem)fileObject.getFileSystem();
		try {
			AccessControlList s3Acl = buildAccessControlList(acl);
			if (s3Acl != null) {
				s3Acl.setOwner(fileSystem.getAccountOwner());
			}
			fileSystem.createBucket(location, s3Acl);
		} catch (Exception e) {
			throw new StoreOperationException(e);
		}
	}

	/**
	 * Raised when an ACL argument is neither a String nor a List, or when addAccessControlList
	 * gets a non-List.
	 */
	public static class InvalidACLObjectException extends ApplicationException{
	}

	public static class InvalidS3GroupException extends ApplicationException{ }

	/**
	 * Raised by getGrantee when a grant map has no group, email or id.
	 */
	public static class InvalidS3UserGroupException extends ApplicationException {

	}

	/**
	 * Carries the lowercased name that matched none of the five canned names.
	 */
	public static class InvalidAccessControlException extends ApplicationException {
		public String aclString;
		public InvalidAccessControlException(String aclString) {
			this.aclString = aclString;
		}
	}

	/**
	 * perms holds the raw permission text, or null when the map had no permission key.
	 */
	public static class InvalidPermissionException extends ApplicationException {
		public String perms;
		public InvalidPermissionException(String permissions) {
			perms =  permissions;
		}
	}


}
