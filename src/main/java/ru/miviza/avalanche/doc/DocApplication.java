/*
 * Builds documentation listings from an Avalanche instance that must first be handed in through
 * set, because every other method reads that field. It produces one descriptor per application,
 * passes the container's function docs through unchanged, and gives one vector of function
 * descriptors for each interface dispatcher.
 */
package ru.miviza.avalanche.doc;

import java.util.Enumeration;
import java.util.Vector;

import ru.miviza.avalanche.Application;
import ru.miviza.avalanche.Avalanche;
import ru.miviza.avalanche.remote.Dispatcher;
import ru.miviza.avalanche.support.BrickDescriptor;

public class DocApplication extends Application {

	private static final long serialVersionUID = 2717591617353490495L;

	private Avalanche avalanche;

	public Enumeration<BrickDescriptor> applicationDocs() {
		Vector<BrickDescriptor> applicationsDoc = new Vector<BrickDescriptor>();
		for (Enumeration<Application> enumeration = avalanche.getApplications(); enumeration
				.hasMoreElements();) {
			Application application = enumeration.nextElement();
			// Applications are filtered by the hash code of their class's package. One fixed hash
			// is excluded, and every other application gets a descriptor built from the
			// container's getDoc and getExt values.
			switch(application.getClass().getPackage().hashCode()){
			case 38973428:
				// applications of this package are skipped
				break;
			default:
				applicationsDoc.add(new BrickDescriptor(application, avalanche
						.getDoc(), avalanche.getExt()));
			}
		}
		return applicationsDoc.elements();
	}

	public Enumeration<BrickDescriptor> functionDocs() {
		return avalanche.docFunctions();
	}

	public Enumeration<Vector<BrickDescriptor>> interfaceDocs() {
		Vector<Vector<BrickDescriptor>> interfacesDoc = new Vector<Vector<BrickDescriptor>>();
		for (Enumeration<Object> enumeration = avalanche.getInterfaces(); enumeration
				.hasMoreElements();) {
			Vector<BrickDescriptor> vector = new Vector<BrickDescriptor>();
			// Each interface element is cast to Dispatcher. A null doc enumeration yields an empty
			// vector, so the result still has one entry per interface, in enumeration order.
			Enumeration<BrickDescriptor> docs = ((Dispatcher) enumeration.nextElement()).getFunctionDocs();
			while (docs != null && docs.hasMoreElements()) {
				vector.addElement(docs.nextElement());
			}
			interfacesDoc.addElement(vector);
		}
		return interfacesDoc.elements();
	}

	public void set(Object object) {
		// Objects of any other type are ignored and leave the current reference unchanged.
		if (object instanceof Avalanche) {
			avalanche = (Avalanche) object;
		}
	}
}
