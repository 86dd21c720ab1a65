/*
 * Relative endpoint paths for the PKI random-number and PDF sealing services, each starting with
 * "/" for appending to a base URL.
 */
package com.renlatix.pdfjar;

/**
 * 签章接口地址集
 */
public class UrlContants {

    public static final String PKI_RANDOM = "/itp/ck/random";//pki随机数接口地址

    public static final String PDF_SEAL_ONE = "/pdf/onlyPdf";//单个pdf签章接口地址

    public static final String PDF_SEAL_MORE = "/pdf/batchPdf";//pdf批量签章接口地址

    public static final String PDF_SEAL_CHECK = "/pdf/checkPdf";//pdf签章校验

    public static final String PDF_SEAL_GET = "/pdf/analysisSeal";//pdf解析签章
}
