package com.adventnet.zoho.db.onpremise.saml.util;

import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This server as the SAML identity provider of organizations whose users sign in with their
 * directory (AD) password: the organization's SAML login goes to /iam/saml2/idp/{orgId} here,
 * and after the password check a signed SAML response is posted to the organization's assertion
 * consumer service. The signing key pair is made on first use and kept under conf/SAML/IdP.
 */
public class SAMLIdpUtil
{
    private static final Logger LOGGER = Logger.getLogger(SAMLIdpUtil.class.getName());

    private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    /** The entity id of the service provider, as its SAML metadata names it. */
    private static final String AUDIENCE = "zaop.com";
    private static final int VALIDITY_MINUTES = 5;
    private static final Path KEY_DIR = Paths.get(System.getProperty("server.home", "."), "conf", "SAML", "IdP");

    /**
     * Points the organization's SAML sign-in at this identity provider: login URL
     * {server}/iam/saml2/idp/{orgId} and this provider's public key.
     */
    public static boolean addOrgForSAMLAuth(Long orgId) throws Exception
    {
        Properties properties = new Properties();
        properties.put("orgId", String.valueOf(orgId));
        properties.put("loginUrl", getIdpLoginUrl(orgId));
        properties.put("logoutUrl", "");
        properties.put("changePasswordURL", "");
        properties.put("publicKey", Base64.getEncoder().encodeToString(getKeyPair().getPublic().getEncoded()));
        properties.put("algorithm", "RSA");
        boolean status = ZROPUtil.addOrgSAMLAuth(properties);
        LOGGER.log(Level.INFO, "SAML sign-in through this server set for org {0}: {1}", new Object[]{orgId, status});
        return status;
    }

    /**
     * A signed SAML response that signs in the user with this email address in the user's
     * organization: [0] the response in Base64, [1] the URL to post it to.
     */
    public static List<Object> generateSAMLResponse(String domainName, String loginName, String emailAddress, ZDBRequest request) throws Exception
    {
        User user = IAMProxy.getInstance().getUserAPI().getUser(emailAddress);
        if (user == null)
        {
            throw new IllegalArgumentException("No user with the email address " + emailAddress);
        }
        long orgId = user.getZOID();
        String acsUrl = getIamUrl() + "/signin/samlsp/" + orgId;
        String issuer = getIdpLoginUrl(orgId);
        Instant now = Instant.now();
        Instant notAfter = now.plus(VALIDITY_MINUTES, ChronoUnit.MINUTES);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().newDocument();

        Element response = doc.createElementNS(PROTOCOL_NS, "samlp:Response");
        response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", ASSERTION_NS);
        response.setAttribute("ID", newId());
        response.setAttribute("Version", "2.0");
        response.setAttribute("IssueInstant", now.toString());
        response.setAttribute("Destination", acsUrl);
        doc.appendChild(response);
        response.appendChild(text(doc, "saml:Issuer", issuer));
        Element status = child(doc, response, PROTOCOL_NS, "samlp:Status");
        child(doc, status, PROTOCOL_NS, "samlp:StatusCode").setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");

        Element assertion = child(doc, response, ASSERTION_NS, "saml:Assertion");
        String assertionId = newId();
        assertion.setAttribute("ID", assertionId);
        assertion.setIdAttribute("ID", true);
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("IssueInstant", now.toString());
        assertion.appendChild(text(doc, "saml:Issuer", issuer));

        Element subject = child(doc, assertion, ASSERTION_NS, "saml:Subject");
        Element nameId = text(doc, "saml:NameID", emailAddress);
        nameId.setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        subject.appendChild(nameId);
        Element confirmation = child(doc, subject, ASSERTION_NS, "saml:SubjectConfirmation");
        confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
        Element confirmationData = child(doc, confirmation, ASSERTION_NS, "saml:SubjectConfirmationData");
        confirmationData.setAttribute("NotOnOrAfter", notAfter.toString());
        confirmationData.setAttribute("Recipient", acsUrl);

        Element conditions = child(doc, assertion, ASSERTION_NS, "saml:Conditions");
        conditions.setAttribute("NotBefore", now.toString());
        conditions.setAttribute("NotOnOrAfter", notAfter.toString());
        child(doc, conditions, ASSERTION_NS, "saml:AudienceRestriction").appendChild(text(doc, "saml:Audience", AUDIENCE));

        Element authn = child(doc, assertion, ASSERTION_NS, "saml:AuthnStatement");
        authn.setAttribute("AuthnInstant", now.toString());
        authn.setAttribute("SessionIndex", assertionId);
        child(doc, authn, ASSERTION_NS, "saml:AuthnContext").appendChild(text(doc, "saml:AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"));

        Element attributes = child(doc, assertion, ASSERTION_NS, "saml:AttributeStatement");
        addAttribute(doc, attributes, "loginName", loginName);
        addAttribute(doc, attributes, "domainName", domainName);

        sign(assertion, assertionId, subject);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        List<Object> result = new ArrayList<>();
        result.add(Base64.getEncoder().encodeToString(out.toByteArray()));
        result.add(acsUrl);
        return result;
    }

    /** Enveloped RSA-SHA256 signature of the assertion, placed after its Issuer as SAML requires. */
    private static void sign(Element assertion, String assertionId, Element nextSibling) throws Exception
    {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = sigFactory.newReference("#" + assertionId, sigFactory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(sigFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        sigFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = sigFactory.newSignedInfo(sigFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                sigFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
        KeyPair keyPair = getKeyPair();
        KeyInfoFactory keyInfoFactory = sigFactory.getKeyInfoFactory();
        DOMSignContext context = new DOMSignContext(keyPair.getPrivate(), assertion, nextSibling);
        context.setDefaultNamespacePrefix("ds");
        sigFactory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newKeyValue(keyPair.getPublic())))).sign(context);
    }

    /** The provider's RSA key pair, made and stored (idp_private.key, idp_public.key) on first use. */
    private static synchronized KeyPair getKeyPair() throws Exception
    {
        Path privateFile = KEY_DIR.resolve("idp_private.key");
        Path publicFile = KEY_DIR.resolve("idp_public.key");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        if (Files.exists(privateFile) && Files.exists(publicFile))
        {
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(Files.readString(privateFile).trim())));
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(Files.readString(publicFile).trim())));
            return new KeyPair(publicKey, privateKey);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Files.createDirectories(KEY_DIR);
        Files.writeString(privateFile, Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()), StandardCharsets.US_ASCII);
        Files.writeString(publicFile, Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()), StandardCharsets.US_ASCII);
        return keyPair;
    }

    private static String getIdpLoginUrl(long orgId)
    {
        return ADImportUtil.getServerURL() + "/iam/saml2/idp/" + orgId;
    }

    @SuppressWarnings("unchecked")
    private static String getIamUrl() throws Exception
    {
        Map<String, Object> iamConf = ZDBFileUtil.readYamlFile(ZDBUtil.IAM_OPCONF_YAML);
        return (String) ((Map<String, Object>) iamConf.get("aaaserver")).get("url");
    }

    private static String newId()
    {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static Element child(Document doc, Element parent, String ns, String name)
    {
        Element element = doc.createElementNS(ns, name);
        parent.appendChild(element);
        return element;
    }

    private static Element text(Document doc, String name, String value)
    {
        Element element = doc.createElementNS(ASSERTION_NS, name);
        element.setTextContent(value);
        return element;
    }

    private static void addAttribute(Document doc, Element statement, String name, String value)
    {
        if (value == null || value.isEmpty())
        {
            return;
        }
        Element attribute = child(doc, statement, ASSERTION_NS, "saml:Attribute");
        attribute.setAttribute("Name", name);
        attribute.appendChild(text(doc, "saml:AttributeValue", value));
    }
}
