/*
 * Scope for edit and delete permissions; trailing comments give each ordinal.
 */
package coldfusion.exchange;

public enum PermissionScope {
    None, //0
    Owned, //1
    All, //2
}
