/*
 * Carries out the conversation actions of ExchangeConversationTag: listing, copying, moving,
 * setting the read state and deleting. Each method follows one pattern. It asks the tag for a
 * stored connection with getConnection(false) and, if there is none, creates a temporary one. It
 * then makes one ExchangeConnection call using ids taken from the tag and passes any Throwable to
 * the tag's processException. In finally it closes the connection only if it was temporary, so a
 * stored connection stays open for later use. Only getConversations produces data, storing a
 * ConversationQuery in the page context under the tag's name.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;

import java.util.ArrayList;

/**
 * <p><code>ConversationTagHelper</code> is a utility class with methods that implement the actions of the <code>ExchangeConversationTag</code>.
 * @see ExchangeConversationTag 
 */
public class ConversationTagHelper
{
    
    /**
     * Lists the conversations of the tag's folder, filtered by the tag's filter info, and
     * publishes them as a ConversationQuery.
     */
    static public void getConversations( ExchangeConversationTag screenTag )
    {
           ExchangeConnection con = null;      
           // The flag records ownership. It is true only when this method created the connection
           // and therefore must close it.
           boolean getTempConnection = false;

          // check if connection exists
          con = screenTag.getConnection( false );

          if( con == null )
          // no connection stored yet -- get a temporary connection
          {
              // createConnection runs before the try, so an exception thrown here skips
              // processException and the finally block.
              con = screenTag.createConnection();
              getTempConnection = true;
          }
                                
          // Any Throwable is handed to processException. Only the temporary connection is closed,
          // whether or not that call returns.
          try
          {
              String id = screenTag.getFolderId();
              
              ArrayList conversations 
                      = con.getConversations( id, screenTag.getFilterInfo() );
              
              ConversationQuery query=  new ConversationQuery();
              // A null or empty result still produces a zero-row query, so the page attribute is
              // set even when no conversations are found.
              query.populate(conversations);
              // The query is stored under the tag's name; an existing page attribute with that
              // name is replaced.
              screenTag.getPageContext().setAttribute(screenTag.getName(), 
                      query);
              
          } catch( Throwable t ){  screenTag.processException(t); }
          finally
          {
              if( getTempConnection )
                  con.closeConnection();
          }
     } // getConversations()
    
    
    
    /**
     * Copies the conversation given by the tag's conversation id from its folder to the
     * destination folder. Nothing is stored on the page.
     */
    static public void copy( ExchangeConversationTag tag )
    {
        ExchangeConnection con = null;      
        boolean getTempConnection = false;
        
        con = tag.getConnection(  false );
        
        if( con == null )
           // no connection stored yet -- get a temporary connection
            {
                con = tag.createConnection();
                getTempConnection = true;
            }
                                
        try
        {            
            String conversationFolderId = tag.getFolderId();
            String destinationFolderId = tag.getDestinationFolderId();
            String conversationId = tag.getConversationId();
            
            // Arguments are passed in the order source folder, destination folder, conversation
            // id.
            con.copyConversations( conversationFolderId, destinationFolderId, conversationId );
              
        } catch( Throwable t ){  tag.processException(t); }
        finally
        {
            if( getTempConnection )
                con.closeConnection();
        }
    } // copy()
    
    
    /**
     * Works like copy, but calls moveConversations, so the conversation is taken out of the source
     * folder.
     */
    static public void move( ExchangeConversationTag tag )
    {
        ExchangeConnection con = null;      
        boolean getTempConnection = false;
        
        con = tag.getConnection(  false );
        
        if( con == null )
           // no connection stored yet -- get a temporary connection
            {
                con = tag.createConnection();
                getTempConnection = true;
            }
                                
        try
        {            
            String conversationFolderId = tag.getFolderId();
            String destinationFolderId = tag.getDestinationFolderId();
            String conversationId = tag.getConversationId();
            con.moveConversations( conversationFolderId, destinationFolderId, conversationId );
              
        } catch( Throwable t ) {  tag.processException(t); }
        finally
        {
            if( getTempConnection )
                con.closeConnection();
        }
    } // move()
    
    
    /**
     * Marks the conversation as read or unread according to the tag's isRead value.
     */
    static public void setReadState( ExchangeConversationTag tag )
    {
        ExchangeConnection con = null;      
        boolean getTempConnection = false;
        con = tag.getConnection(  false );
        
        if( con == null )
           // no connection stored yet -- get a temporary connection
            {
                con = tag.createConnection();
                getTempConnection = true;
            }
                                
        try
        {            
            String conversationFolderId = tag.getFolderId();
            String conversationId = tag.getConversationId();
            
            con.setReadStateToConversations( conversationFolderId, conversationId, tag.isRead() );
              
        } catch( Throwable t ){  tag.processException(t); }
        finally
        {
            if( getTempConnection )
                con.closeConnection();
        }
    } // setReadState()
    
    
    
    /**
     * Deletes the conversation in the tag's folder, passing the tag's delete type through
     * unchanged.
     */
    static public void delete( ExchangeConversationTag tag )
    {
        ExchangeConnection con = null;      
        boolean getTempConnection = false;
        
        con = tag.getConnection(  false );
        
        if( con == null )
           // no connection stored yet -- get a temporary connection
            {
                con = tag.createConnection();
                getTempConnection = true;
            }
                                
        try
        {            
            String conversationFolderId = tag.getFolderId();
            String conversationId = tag.getConversationId();

            con.deleteConversations( conversationFolderId, conversationId, tag.getDeleteType() );
              
        } catch( Throwable t ){  tag.processException(t); }
        finally
        {
            if( getTempConnection )
                con.closeConnection();
        }
        
    } // delete()

    
}
