/*
 * Permission levels for a folder entry; each trailing comment equals the constant's ordinal, from
 * None at 0 to Custom at 11.
 */
package coldfusion.exchange;

public enum FolderPermissionLevel {
    None, //0
    Owner, //1
    PublishingEditor, //2
    Editor, //3
    PublishingAuthor, //4
    Author, //5
    NoneditingAuthor, //6
    Reviewer, //7
    Contributor, //8
    FreeBusyTimeOnly, //9
    FreeBusyTimeAndSubjectAndLocation, //10
    Custom, //11
}
