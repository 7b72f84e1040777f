package ua.renlalix.decoder;

public class SecureReaderConfig implements ReaderConfig {
    private xNode mXNode;

    /**
     * Once a non-null node is stored, any further call throws.
     */
    public void setXNode(final xNode node){
        if(mXNode!=null){
            throw new IllegalStateException("xNode already set in SecureReaderConfig");
        }
        this.mXNode = node;
    }

    public xNode getXNode() {
        return mXNode;
    }
}
