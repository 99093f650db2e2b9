/*
 * Declares the single SendTAC SOAP operation: a TacRequest is sent as the tacRequest element, and
 * a TacResponse is read from tacResponse. BARE style makes these elements the message body
 * themselves, with no wrapper element. Listing ObjectFactory lets JAXB find the bound classes.
 */
package com.meltelix.messageserver.senders.iasgrp;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "UssdPortType", targetNamespace = "http://www.iasgrp.com/wsussd/ussdtypes")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    ObjectFactory.class
})
public interface UssdPortType {


    /**
     * 
     * @param parameters
     * @return
     *     returns TacResponse
     */
    @WebMethod(operationName = "SendTAC")
    @WebResult(name = "tacResponse", targetNamespace = "http://www.iasgrp.com/wsussd/ussdtypes", partName = "parameters")
    public TacResponse sendTAC(
        @WebParam(name = "tacRequest", targetNamespace = "http://www.iasgrp.com/wsussd/ussdtypes", partName = "parameters")
        TacRequest parameters);

}
