package com.dranorix.skf.constant;

/**
 * Block cipher IDs combine a family value with a mode bit: 0x100 SM1, 0x200 SSF33, 0x400 SMS4,
 * 0x800 AES256, 0x1000 DES, 0x2000 3DES. The mode bit is 0x01 ECB, 0x02 CBC, 0x04 CFB, 0x08 OFB or
 * 0x10 MAC. For example, SMS4 CBC is 0x400 | 0x02 = 0x402.
 */
public final class AlgorithmID{
    // 分组密码算法标识
    public final static int SGD_SM1_ECB    = 0x00000101; // SM1 ECB 模式
    public final static int SGD_SM1_CBC    = 0x00000102; // SM1 CBC 模式
    public final static int SGD_SM1_CFB    = 0x00000104; // SM1 CFB 模式
    public final static int SGD_SM1_OFB    = 0x00000108; // SM1 OFB 模式
    public final static int SGD_SM1_MAC    = 0x00000110; // SM1 MAC 算法

    public final static int SGD_SSF33_ECB  = 0x00000201; // SSF33 ECB 模式
    public final static int SGD_SSF33_CBC  = 0x00000202; // SSF33 CBC 模式
    public final static int SGD_SSF33_CFB  = 0x00000204; // SSF33 CFB 模式
    public final static int SGD_SSF33_OFB  = 0x00000208; // SSF33 OFB 模式
    public final static int SGD_SSF33_MAC  = 0x00000210; // SSF33 MAC 算法

    public final static int SGD_SMS4_ECB   = 0x00000401; // SMS4 ECB 模式
    public final static int SGD_SMS4_CBC   = 0x00000402; // SMS4 CBC 模式
    public final static int SGD_SMS4_CFB   = 0x00000404; // SMS4 CFB 模式
    public final static int SGD_SMS4_OFB   = 0x00000408; // SMS4 OFB 模式
    public final static int SGD_SMS4_MAC   = 0x00000410; // SMS4 MAC 算法

    public final static int SGD_AES256_ECB   = 0x00000801; // AES ECB 算法
    public final static int SGD_AES256_CBC   = 0x00000802; // AES CBC 算法

    public final static int SGD_DES_ECB    = 0x00001001; // DES ECB 算法
    public final static int SGD_DES_CBC    = 0x00001002; // DES CBC 算法
    public final static int SGD_3DES_ECB   = 0x00002001; // 3DES ECB 算法
    public final static int SGD_3DES_CBC   = 0x00002002; // 3DES CBC 算法


    // 非对称密码算法标志位
    public final static int SGD_RSA        = 0x00010000; // RSA算法
    /**
     * Each SM2 use adds its own bit to the 0x20000 base: 0x100 sign, 0x200 exchange, 0x400
     * encrypt.
     */
    public final static int SGD_SM2_1      = 0x00020100; //椭圆曲线签名算法
    public final static int SGD_SM2_2      = 0x00020200; //椭圆曲线密钥交换协议
    public final static int SGD_SM2_3      = 0x00020400; //椭圆曲线加密算法

    // 密码杂凑算法标识
    public final static int SGD_SM3        = 0x00000001; // SM3杂凑算法
    /**
     * Hash IDs are single bits below 0x100, so they never equal a block cipher ID.
     */
    public final static int SGD_SHA1       = 0x00000002; // SHA1杂凑算法
    public final static int SGD_SHA256     = 0x00000004; // SHA256杂凑算法
}
