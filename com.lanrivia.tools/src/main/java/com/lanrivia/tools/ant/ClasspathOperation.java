/*
 * Static helpers that build a new Ant Path from an existing one. remove keeps every element that
 * does not contain a given substring, and add joins two paths with the new elements in front or at
 * the back. Both flatten their input through getPathElements and arrayListToString into one
 * separator-joined string, then hand it to Path.setPath on a fresh Path bound to the given
 * project; neither writes to the Path objects passed in.
 */
package com.lanrivia.tools.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

public class ClasspathOperation {
	public static final int ADD_FRONT = 1;
	public static final int ADD_BACK = 2;
	
	/**
	 * Example with ':' as separator: element "/dirC/" on /dirA/dirB:/dirB/dirC/acme.jar keeps only
	 * /dirA/dirB. The match is a case-sensitive substring test, and a null element keeps
	 * everything.
	 */
	public static Path remove(String element, Path path , Project p) {
		Path ret = new Path(p);
		
		if(path == null) throw new IllegalArgumentException("the path can not be null");
		if(p == null) throw new IllegalArgumentException("the project can nto be null");
		
		ArrayList savedElements = getPathElements(element, path);
		StringBuffer sb = arrayListToString(savedElements);
		ret.setPath(sb.toString());
		
		return ret;
	}
	
	

	private static StringBuffer arrayListToString(ArrayList savedElements) {
		Iterator iter = savedElements.iterator();
		StringBuffer sb = new StringBuffer();
		while(iter.hasNext()) {
			String pathElement = (String)iter.next();
			// Every element, including the last, is followed by the platform separator, so a.jar
			// and b.jar on Unix give "a.jar:b.jar:".
			sb.append(pathElement).append(File.pathSeparatorChar);
		}
		return sb;
	}
	


	private static ArrayList getPathElements(String element, Path pathIn) {
		ArrayList savedElements = new ArrayList();
		
		String [] pathElements = pathIn.list();
		for(int i=0;i< pathElements.length;i++) {
			String pathElement = pathElements[i];
			// A null filter keeps every element, which is how add copies both paths unfiltered.
			if(element == null || pathElement.indexOf(element) < 0) {
				savedElements.add(pathElement);
			}
		}
		return savedElements;
	}



	public static Path add(Path addPath,int where, Path existingPath, Project p) {
		Path ret = new Path(p);
		StringBuffer sb = new StringBuffer();
		
		if(addPath == null) throw new IllegalArgumentException("the addPath can not be null");
		if(!isWhereValid(where)) throw new IllegalArgumentException("the value for where must ne ClasspathOperation.ADD_FRONT or ClasspathOperation.ADD_BACK");
		if(existingPath == null) throw new IllegalArgumentException("the existingPath can not be null");
		if(p == null) throw new IllegalArgumentException("the project can nto be null");
		
		// get the original old elements
		ArrayList savedElements = getPathElements(null, existingPath);
		StringBuffer sbOrig = arrayListToString(savedElements);
		
		// get the new elements
		savedElements = getPathElements(null, addPath);
		StringBuffer sbAdd = arrayListToString(savedElements);

		// figure out if they go in front or back
		if(where == ClasspathOperation.ADD_FRONT) {
			sb.append(sbAdd).append(File.pathSeparatorChar).append(sbOrig);
		} else {
			sb.append(sbOrig).append(File.pathSeparatorChar).append(sbAdd);
		}
		ret.setPath(sb.toString());
		
		return ret;
	}



	private static boolean isWhereValid(int where) {
		if(where != ClasspathOperation.ADD_BACK && where != ClasspathOperation.ADD_FRONT) return false;
		return true;
	}

}
