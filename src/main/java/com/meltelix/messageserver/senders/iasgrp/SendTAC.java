/*
 * Provides the JAX-WS Service for SendTAC and hands out UssdPortType proxies for its SendTAC port.
 * IasgrpSender and Main use the two-argument constructor with a filled-in WSDL file. The
 * no-argument constructor instead uses a fixed WSDL location, resolved once when the class loads.
 */
package com.meltelix.messageserver.senders.iasgrp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SendTAC", targetNamespace = "http://www.iasgrp.com/wsussd/ussdtypes", wsdlLocation = "file:conf/iasgrp/ws.txt")
public class SendTAC extends Service {

    private final static URL SENDTAC_WSDL_LOCATION;
    private static final Logger logger = Logger.getLogger(SendTAC.class.getName());

    static {
        // If the URL cannot be formed, url stays null, and the no-argument constructor then passes
        // a null WSDL location.
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = com.meltelix.messageserver.senders.iasgrp.SendTAC.class.getResource(".");
            url = new URL(baseUrl, "file:conf/iasgrp/ws.txt");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'file:conf/iasgrp/ws.txt', retrying as a local file");
            logger.warning(e.getMessage());
        }
        SENDTAC_WSDL_LOCATION = url;
    }

    public SendTAC(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SendTAC() {
        super(SENDTAC_WSDL_LOCATION, new QName("http://www.iasgrp.com/wsussd/ussdtypes", "SendTAC"));
    }

    /**
     * 
     * @return
     *     returns UssdPortType
     */
    @WebEndpoint(name = "SendTAC")
    public UssdPortType getSendTAC() {
        // The proxy's address is taken from the WSDL this service was built with.
        return super.getPort(new QName("http://www.iasgrp.com/wsussd/ussdtypes", "SendTAC"), UssdPortType.class);
    }

    /**
     * 
     * @param url
     * @return
     *     returns UssdPortType
     */
    public UssdPortType getSendTAC2(String url) {
        // The url argument becomes the port's namespace URI, not its address, and the WSDL must
        // declare a port with that qualified name.
        return super.getPort(new QName(url, "SendTAC"), UssdPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns UssdPortType
     */
    @WebEndpoint(name = "SendTAC")
    public UssdPortType getSendTAC(WebServiceFeature... features) {
        // Gives the same port as getSendTAC(), with the given features applied to the proxy.
        return super.getPort(new QName("http://www.iasgrp.com/wsussd/ussdtypes", "SendTAC"), UssdPortType.class, features);
    }

}
