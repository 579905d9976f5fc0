package com.cyroro.idldt.console;

import org.eclipse.jface.text.IDocument;

public class TrimJob {
	
	private IDocument document;
	private int truncateOffset;
	
	public TrimJob(IDocument doc){
		document = doc;
	}
	
	public void setOffset(int offset){
		truncateOffset = offset;
	}
	
	public void execute(){
		try{
			/*
			 * If the truncate offset is -1 that means clear
			 * the whole document. -1 is actually an invalid
			 * offset so we must handle this specially.
			 */
			if(truncateOffset < 0)
				document.set("");
			else{
				// Trimming snaps back to the start of the line containing the offset, so the top
				// line is never left partial.
				int cutoffLine = document.getLineOfOffset(truncateOffset);
				int cutOffset = document.getLineOffset(cutoffLine);
				document.replace(0, cutOffset,"");
			}
		}catch(Exception e){}
	}

}
