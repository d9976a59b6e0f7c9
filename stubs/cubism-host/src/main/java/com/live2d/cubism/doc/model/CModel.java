// Stand-in for the Cubism Editor's model instance. The stand-in's model is empty.
package com.live2d.cubism.doc.model;

public class CModel {
}
