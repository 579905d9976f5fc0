package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;

public class TreeUtils {
	public static String convertSelectionToCSVListOfVariableNames(TreeSelection selection) {
		// Once any path holds a file or folder this stays set, so every later path is closed with
		// a quote too.
		boolean bFilenames = false;
		StringBuffer sb = new StringBuffer();

		TreePath[] paths = selection.getPaths();

		for(int pi=0;pi<paths.length;pi++) {
			int count = paths[pi].getSegmentCount();
			boolean bstartFileName=true;
			// start of the current path's expression within the buffer
			int pathStart = sb.length();
			for(int i=0; i < count; i++){
				Object segment = paths[pi].getSegment(i);
				if(segment instanceof IDLVariable){
					IDLVariable v = (IDLVariable) segment;
					String vname = v.getName();
					if(i==0 && v.isSpecialPlaceholder()) {
						continue;
					} else if(vname.startsWith("<PtrHeapVar")){
						if(i == count - 1){
							// Wraps everything this path has built so far in a dereference,
							// leaving earlier paths untouched. Segments a, <PtrHeapVar1>, b give
							// "(*a).b", and a pointer as the last segment gives "*a".
							sb.insert(pathStart, "*");
						} else{
							sb.insert(pathStart, "(*");
						}
						//remove the '.' from the end b/c we insert in front
						sb.delete(sb.length() - 1, sb.length());
						if(i != count - 1){
							sb.append(")");
						}
						
					} else{
						sb.append(vname);
					}
					sb.append(".");
				}else if ((segment instanceof IProject || segment instanceof IFolder)
						&& i == paths[pi].getSegmentCount() - 1) { //only do this on the last iteration
					IResource p = (IResource) segment;
					bFilenames=true;
					//Enclose pathname in quotes and handle escaping of quotes
					sb.append("'");
					// Single quotes are doubled inside the quoted path, so O'Brien becomes
					// 'O''Brien'.
					sb.append(p.getLocation().toOSString().replaceAll("'", "''"));
					sb.append("/");
				} else
					if(segment instanceof IFile){
					bFilenames=true;
					if(bstartFileName)
						sb.append("'");
					IFile f = (IFile) segment;
					String path = f.getLocationURI().getPath();
					//for some reason, this is in the form /C:/foo/bar.jpg
					//so we need to strip off the first forward slash
					if(Platform.getOS().equals(Platform.OS_WIN32))
						path = path.substring(1);
					sb.append(path);
					sb.append("/");
				}
				
			}
			int endIndex = sb.length();
			// Drops this path's trailing "." or "/" before the separator is added.
			String tmp = sb.toString().substring(0, endIndex > pathStart ? endIndex - 1 : endIndex);
			sb.delete(0, endIndex);
			sb.append(tmp);
			if(bFilenames)
				sb.append("', ");
			else
				sb.append(", ");
		}

	
		int endIndex = sb.length();
		// Drops the final ", " separator.
		String tmp = sb.toString().substring(0, endIndex - 2);
		if(bFilenames)
			tmp = fixFileSeparators(tmp);
		return tmp;
	}
	
	/**
	 * Converts every separator to the platform's own: on Windows "/" becomes "\", elsewhere "\"
	 * becomes "/".
	 */
	public static String fixFileSeparators(String in) {
		String out=null;
		if(Platform.getOS().equals(Platform.OS_WIN32)) {
			out = in.replaceAll("/","\\\\");
		} else {
			out = in.replaceAll("\\\\","/");
		}
		return out;
	}

	
	/**
	 * given the data object that is registered as the transfer
	 * data, create a string representation of it for drop-targets
	 * who don't know about the object.
	 * 
	 * @param data the data from the transfer object
	 * @return a csv list of variable names
	 */
	public static String convertTransferDataToString(Object data) {
		if(data instanceof TreeSelection) {
			TreeSelection selection = (TreeSelection) data;
			return TreeUtils.convertSelectionToCSVListOfVariableNames(selection);
		}
		if(data instanceof String) {
			return (String)data;
		}	
		if(data instanceof String[]) {
			// Each entry is wrapped in single quotes without escaping, so {"a","b"} gives "'a',
			// 'b'".
			String[] vars = (String[]) data;
			StringBuffer buf = new StringBuffer();
			for(int i=0;i<vars.length;i++) {
				if(i>0) buf.append(", ");
				buf.append('\'');
				buf.append(vars[i]);
				buf.append('\'');
			}
			return buf.toString();
		}
		return null;
	}

}
