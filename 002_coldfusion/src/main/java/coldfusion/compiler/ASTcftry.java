/*
 * Represents a try statement in the syntax tree, holding its catch blocks in the order they are
 * registered plus at most one finally block, each also stored as a named attribute with this node
 * set as its parent. getCatchTypes resolves each catch's type from its exceptionType, else its
 * evaluated TYPE attribute, else "ANY". accept visits the catches first, then the finally, then
 * the remaining children.
 */
package coldfusion.compiler;

import java.util.Vector;

public final class ASTcftry extends StatementNode {
    Vector catchBlocks = new Vector();
    ASTcffinally finallyStmt = null;
    String asyncCatchFunctionName = null;
    String asyncFinallyFunctionName = null;

    void registerFinally(ASTcffinally node) {
        finallyStmt = node;
        setNamedAttribute("FINALLY", node);
        node.jjtSetParent(this);
    }
    
    boolean isScript = false;

    ASTcftry(int id) {
        super(id);
    }
    /**
     * Keys come from the list size after the add, so the first catch is CATCH1 and the second is
     * CATCH2.
     */
    void registerCatch(ASTcfcatch newCatch){
        catchBlocks.add(newCatch);
        setNamedAttribute("CATCH"+catchBlocks.size(), newCatch);
        newCatch.jjtSetParent(this);
    }
    
    void setIsscript(boolean isScriptSetting){
        isScript = isScriptSetting;
    }
    
    /**
     * The suffix field defaults to 0 unless assigned elsewhere.
     */
    String getThrowableName(){
        return "__cfcatchThrowable" +tryCatchUniqueSuffix;
    }
    
    /**
     * Entries line up by index with catchBlocks.
     */
    String[] getCatchTypes(){
        int count = catchBlocks.size();
        String[] catchTypes = new String[ count];
        for(int i =0; i < count; i++){
            ASTcfcatch cfcatch = (ASTcfcatch) catchBlocks.elementAt(i);
            if(cfcatch.exceptionType!=null){
                catchTypes[i] = cfcatch.exceptionType;
            }
            else{
                ExprNode node = cfcatch.getAttrNode("TYPE");
                if(node!=null){
                    catchTypes[i] = EvaluateEngine._String(node);
                }
                else{
                    catchTypes[i] ="ANY";
                }
            }
        }
        
        return catchTypes;
    }
    
    boolean isEmptyTry(){
       if(this.jjtGetNumChildren() ==0){
           return true;
       }
       return false;
    }
    
protected int tryCatchUniqueSuffix;

    /**
     * The visit order is catches, then finally, then the try body.
     */
    public void accept(JJTreeVisitor cfml) throws ParseException {
        
        int count = catchBlocks.size();
        for( int i =0; i<count;i++){
            ASTcfcatch nextCatch = (ASTcfcatch ) catchBlocks.elementAt(i);
            nextCatch.accept( cfml);
        }

        if(finallyStmt!=null){
            finallyStmt.accept( cfml);
        }
        this.walkChildren( cfml);
    }

}
