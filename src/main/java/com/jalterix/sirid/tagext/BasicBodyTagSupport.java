package com.jalterix.sirid.tagext;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

/**
* Parent class to the Nethra tag extensions that list things
*
* The subclass's doStartTag fetches the data, calls setLoopAttributes for the first element and returns
* EVAL_BODY_BUFFERED (SKIP_BODY when there is nothing to list). The body is then evaluated once for every
* element of getData(); 'index' is the element whose attributes are set.
*/
public abstract class BasicBodyTagSupport extends BasicTagSupport implements BodyTag{

	protected BodyContent bodyContent = null;

	/** The element of getData() the body is evaluated for. Back to 0 at the end of every use of the tag. */
	protected int index = 0;

	/** The elements to loop over */
	protected abstract Object[] getData();

	/** Sets the page attributes for the element at 'index' */
	protected abstract void setLoopAttributes();

	public void setBodyContent(BodyContent content){ bodyContent = content;}

	public void doInitBody() throws JspTagException{}

	//************* Loop
	public int doAfterBody() throws JspTagException{
		index++;
		Object[] data = getData();
		if (data != null && index < data.length){
			setLoopAttributes();
			return EVAL_BODY_AGAIN;
		}
		return SKIP_BODY;
	}

	public int doEndTag() throws JspTagException{
		try{
			if (bodyContent != null) bodyContent.writeOut(bodyContent.getEnclosingWriter());
		}catch(IOException e){
			throw new JspTagException(e.getMessage());
		}finally{
			//The tag may be used again (tag pooling)
			bodyContent = null;
			index = 0;
		}
		return EVAL_PAGE;
	}

	public void release(){
		super.release();
		index = 0;
	}
}
