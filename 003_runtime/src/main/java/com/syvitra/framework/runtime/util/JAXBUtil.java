/*
 * Wraps JAXB context creation, marshalling and schema generation, turning each checked JAXB or I/O
 * exception into a DAOException that carries only the original message. A caller builds a context
 * from view classes with getJAXBContext, gets an indented-output marshaller from it with
 * getMarshaller, then renders objects with toXML. generateSchema writes the context's schema
 * through SchemaOutputResolverExt, which sends every schema document to the one file path it was
 * built with.
 */
package com.syvitra.framework.runtime.util;

import com.syvitra.framework.runtime.dao.DAOException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

/**
 * This class provides utility methods for JAXB handling.
 *
 */
public abstract class JAXBUtil {

    public static JAXBContext getJAXBContext(Class<?>[] viewClasses) {
        try {
            return JAXBContext.newInstance(viewClasses);
        } catch (JAXBException e) {
            // Only the message text moves into the DAOException; the JAXBException itself is not
            // passed along.
            throw new DAOException(e.getMessage());
        }
    }

    public static Marshaller getMarshaller(JAXBContext jaxbContext) {
        Marshaller marshaller;
        try {
            marshaller = jaxbContext.createMarshaller();
        } catch (JAXBException e) {
            throw new DAOException(e.getMessage());
        }
        
        try {
            // Formatted output makes the marshalled XML indented and line-broken rather than a
            // single line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        } catch (PropertyException e) {
            throw new DAOException(e.getMessage());
        }
        
        return marshaller;
    }
    
    public static JAXBContext generateSchema(JAXBContext jaxbContext, String filePathName) {
        // The resolver ignores the namespace and suggested name, so each schema JAXB asks it for
        // is directed to this same file.
        SchemaOutputResolver sor = new SchemaOutputResolverExt(filePathName);
        try {
            jaxbContext.generateSchema(sor);
        } catch (IOException e) {
            throw new DAOException(e.getMessage());
        }
        
        // Returning the given context lets the call be chained with getMarshaller.
        return jaxbContext;
    }
    
    public static String toXML(Object object, Marshaller marshaller) {
        StringWriter writer = new StringWriter();
        try {
            marshaller.marshal(object, writer);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DAOException(e.getMessage());
        }
        
        return writer.toString();
    }
    
    public static class SchemaOutputResolverExt extends SchemaOutputResolver {

        protected String fileName;
        
        public SchemaOutputResolverExt(String fileName) {
            this.fileName = fileName;
        }
        
        @Override
        public Result createOutput(String namespaceURI, String suggestedFileName) throws IOException {
            File file = new File(fileName);
            StreamResult result = new StreamResult(file);
            // JAXB needs each returned Result to carry a system id, so it is set to the file's URL
            // form.
            result.setSystemId(file.toURI().toURL().toString());
            return result;
        }
    }
}
