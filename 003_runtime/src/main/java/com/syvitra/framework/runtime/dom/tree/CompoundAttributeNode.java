/*
 * Attribute node for several attributes at once, typed by the first of them, so nodes must be
 * non-empty; its query and join paths are the nodes' query paths joined by ", ", e.g. "o.a, o.b".
 */
package com.syvitra.framework.runtime.dom.tree;

public class CompoundAttributeNode extends AttributeNode
{
    public CompoundAttributeNode(String name, DOMNode parent, AttributeNode[] nodes, boolean isSelect)
    {
        super(name, parent, nodes[0].javaType, isSelect);
        StringBuilder b = new StringBuilder();
        for(AttributeNode node : nodes)
        {
            if(b.length() > 0)
            {
                b.append(", ");
            }
            b.append(node.getQueryPathName());
        }
        queryPathName = b.toString();
        joinPathName = queryPathName;
    }
    
    @Override
    protected String initQueryPathName()
    {
        return(null);
    }
}
