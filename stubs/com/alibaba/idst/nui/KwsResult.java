/* Stand-in for the Alibaba NUI speech SDK (a cloud speech client no registry serves): only the members the two managers call. */
package com.alibaba.idst.nui;

public class KwsResult {
}
