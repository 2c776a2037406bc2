/*
 * Inputs passed to a running power through AuthorityPower.input; KEY is the only value.
 */
package com.example.mymod.Divine.authority;

/** 运行中的权柄输入。 */
public enum AuthorityInput {
    KEY
}
