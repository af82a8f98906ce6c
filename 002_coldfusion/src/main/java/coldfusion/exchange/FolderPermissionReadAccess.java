/*
 * Read access levels; trailing comments match ordinals, None 0 to FullDetails 3.
 */
package coldfusion.exchange;

public enum FolderPermissionReadAccess {
    None, //0
    TimeOnly, //1
    TimeAndSubjectAndLocation, //2
    FullDetails, //3
}
