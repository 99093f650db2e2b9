/**
 * Places this package's JAXB-bound XML elements in the service's ussdtypes namespace.
 */
@XmlSchema(namespace = "http://www.iasgrp.com/wsussd/ussdtypes")
package com.meltelix.messageserver.senders.iasgrp;

import javax.xml.bind.annotation.XmlSchema;
